/*
 * Loads images into ImageViews through Glide, either from a string parsed as a Uri or from an
 * integer resource id, and also offers a view snapshot and a color lookup. The overloads that take
 * a RecyclerView, a position and an ApodCategoryAdapter attach glideListener. That listener
 * scrolls the list to that row once the image arrives and clears the adapter's searched position.
 * Passing position -1 loads the same image without the listener. Most loads use
 * DiskCacheStrategy.DATA, which keeps the fetched source data on disk rather than decoded or
 * transformed results.
 */
package space.images.wallpaper.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import jp.wasabeef.glide.transformations.CropCircleWithBorderTransformation
import space.images.wallpaper.R
import space.images.wallpaper.image_video.ApodCategoryAdapter

object GlideUtils {
    fun setImageFromNet(path: String, context: Context, imageView: ImageView) {
        Glide.with(context)
                .load(Uri.parse(path))
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .into(imageView)
    }

    fun setImageFromNet(path: String, context: Context, imageView: ImageView, recyclerView: RecyclerView, position: Int, apodCategoryAdapter: ApodCategoryAdapter) {
        // A position of -1 means there is no row to scroll to, so the plain load is used.
        if (position != -1) {
            Glide.with(context)
                    .load(Uri.parse(path))
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .listener(glideListener(recyclerView, apodCategoryAdapter, position))
                    .into(imageView)
        } else {
            Glide.with(context)
                    .load(Uri.parse(path))
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(imageView)
        }
    }

    fun setImage(address: Int, context: Context, imageView: ImageView, recyclerView: RecyclerView, position: Int, apodCategoryAdapter: ApodCategoryAdapter) {
        if (position != -1) {
            Glide.with(context)
                    .load(address)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .listener(glideListener(recyclerView, apodCategoryAdapter, position))
                    .into(imageView)
        } else {
            Glide.with(context)
                    .load(address)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(imageView)
        }
    }

    /**
     * No disk cache strategy is set here, so Glide's default applies.
     */
    fun setImage(address: Int, context: Context, imageView: ImageView) {
        Glide.with(context)
                .load(address)
                .into(imageView)
    }

    fun setCircleImage(address: Int, context: Context, imageView: ImageView) {
        Glide.with(context)
                .load(address)
                .apply(RequestOptions.bitmapTransform(CropCircleWithBorderTransformation(5, color(context, R.color.colorPrimary))))
                .into(imageView)
    }

    private fun glideListener(recyclerView: RecyclerView, apodCategoryAdapter: ApodCategoryAdapter, position: Int): RequestListener<Drawable> {
        return object : RequestListener<Drawable> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                // Returning true tells Glide the failure is handled, so the target's own failure
                // handling is not run and no scroll happens.
                return true
            }

            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                // The list scrolls to position only once the image has loaded. The searched
                // position is then cleared, so later loads do not scroll again.
                // A memory-cache hit arrives here inside the list's layout (while binding), where
                // a scroll request is dropped, so the scroll is posted to run after that layout.
                recyclerView.post { recyclerView.scrollToPosition(position) }
                apodCategoryAdapter.resetSearchedPosition()
                // Returning false lets Glide go on to put the drawable into the target.
                return false
            }
        }
    }

    fun getBitmapFromView(view: View): Bitmap {
        // The view must already be laid out, because a width or height of 0 makes createBitmap
        // throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // draw paints the view's current content onto the bitmap through the canvas.
        view.draw(canvas)
        return bitmap
    }

    fun color(context: Context, colorId: Int): Int {
        // From API 23 the theme-aware overload is used with no theme; older versions only have the
        // single-argument form.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context.resources.getColor(colorId, null)
        } else {
            context.resources.getColor(colorId)
        }
    }
}

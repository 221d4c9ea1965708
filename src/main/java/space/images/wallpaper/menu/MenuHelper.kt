/*
 * Gathers the app's menu actions in one shared object: fetching a remote image to a local file,
 * saving or applying the image shown in an ImageView, and keeping favorite lists of items and APOD
 * entries. The save, wallpaper and favorite actions report their result through toast, which shows
 * a centered Snackbar on the given root layout. The favorite lists and the imagesShowed flag live
 * in the object itself, so every caller reads and edits the same state for the life of the
 * process, and nothing here writes them to storage.
 */
package space.images.wallpaper.menu

import android.app.WallpaperManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target.SIZE_ORIGINAL
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.snackbar.SnackbarContentLayout
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import space.images.wallpaper.R
import space.images.wallpaper.models.image_video.Apod
import space.images.wallpaper.models.image_video.Item
import space.images.wallpaper.utils.GlideUtils

object MenuHelper {

  /**
   * Favorites live in memory only; adds go through addNoDuplicates, and removes drop the first
   * equal element.
   */
  var favoritedItems = ArrayList<Item>()
  var favoritedApods = ArrayList<Apod>()
  var imagesShowed = true

  /**
   * Blocks until Glide has fetched the URL in params[0] into its disk cache, then returns that
   * cached file. Returns null when params[0] is null or the load fails. Because get() waits, this
   * must run off the main thread, as ShareTask.doInBackground does.
   */
  fun downloadToFile(params: Array<out String?>, context: Context): File? {
    return params[0]?.let {

      try {
        return Glide.with(context)
          .downloadOnly()
          .load(it)
          .submit(SIZE_ORIGINAL, SIZE_ORIGINAL)
          .get()
      } catch (e: Exception) {
        Log.w("share", "sharing $it failed", e)
        return null
      }
    }
  }

  fun saveImage(
    context: Context,
    imageView: ImageView,
    name: String,
    rootLayout: View
  ) {
    // When the view yields no bitmap, nothing is saved and no message is shown.
    val bitmap = GlideUtils.getBitmapFromView(imageView) ?: return
    // Relative path such as Pictures/<app name>. Only the Q and later branch uses it.
    val SAVE_DIR =
      Environment.DIRECTORY_PICTURES + "/" + context.getString(R.string.app_name)
    val fos: OutputStream?
    try {
      // From Q on, MediaStore places the file in SAVE_DIR and indexes it. Older versions write to
      // an app-named folder at the storage root and then ask the media scanner to index it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val resolver = context.contentResolver
        val contentValues = ContentValues().apply {
          put(MediaStore.MediaColumns.DISPLAY_NAME, "$name.jpg")
          put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
          put(MediaStore.MediaColumns.RELATIVE_PATH, SAVE_DIR)
        }
        val imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
        fos = resolver.openOutputStream(imageUri!!)
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos!!)
      } else {
        val imagesDir =
          File(Environment.getExternalStorageDirectory().absolutePath + "/" + context.getString(R.string.app_name))
        // mkdir returns false when the folder already exists; the result is ignored and the write
        // goes ahead.
        imagesDir.mkdir()
        // An existing file with the same name is overwritten.
        val image = File(imagesDir, "$name.jpg")
        fos = FileOutputStream(image)
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
          val contentUri = Uri.fromFile(image)
          mediaScanIntent.data = contentUri
          context.sendBroadcast(mediaScanIntent)
        } else {
          context.sendBroadcast(
            Intent(
              Intent.ACTION_MEDIA_MOUNTED,
              Uri.parse("file://mnt/sdcard/" + Environment.getExternalStorageDirectory())
            )
          )
        }
      }
      // Both branches set fos. Flushing and closing here completes the JPEG before the saved
      // message appears.
      fos!!.flush()
      fos!!.close()
      toast(context, R.string.saved, rootLayout)
    } catch (e: Exception) {
      // Any exception from either branch, including a null URI or stream, shows the error message
      // instead.
      toast(context, R.string.error, rootLayout)
      Log.e("save error", "" + e.message)
    }
  }

  /**
   * Only an IOException from WallpaperManager is turned into the error message.
   */
  fun setWallPaper(context: Context, imageView: ImageView, rootLayout: View) {
    val image: Bitmap? =
      GlideUtils.getBitmapFromView(imageView)
    val myWallpaperManager = WallpaperManager.getInstance(context)
    try {
      myWallpaperManager.setBitmap(image)
      toast(context, R.string.set, rootLayout)
    } catch (e: IOException) {
      toast(context, R.string.error, rootLayout)
    }
  }

  fun addToItemFavorities(
    context: Context,
    item: Item,
    rootLayout: View
  ) {
    addNoDuplicates(favoritedItems, item)
    toast(context, R.string.added, rootLayout)
  }

  fun addToApodFavorities(
    context: Context,
    apod: Apod,
    rootLayout: View
  ) {
    addNoDuplicates(favoritedApods, apod)
    toast(context, R.string.added, rootLayout)
  }

  /**
   * Uses ==, so equals decides what counts as a duplicate. For example, adding an item equal to
   * one already listed leaves the size unchanged.
   */
  private fun <T> addNoDuplicates(
    arrayList: ArrayList<T>,
    data: T
  ) {
    var isPresent = false
    for (j in arrayList) {
      if (j == data) {
        isPresent = true
      }
    }
    if (!isPresent) arrayList.add(data)
  }

  /**
   * With hint false, the default, the text is enlarged to _16sdp and the launcher icon is added.
   * With hint true, only the centered, tinted text is shown.
   */
  fun toast(context: Context, stringId: Int, layout: View, hint: Boolean = false) {
    val primaryColor =
      GlideUtils.color(context, R.color.colorPrimary)
    val sb = Snackbar.make(layout, context.getString(stringId), Snackbar.LENGTH_LONG)
      .setAction("Action", null)
      .setBackgroundTint(primaryColor)
    val sbView: View = sb.view
    val textView = sbView.findViewById<TextView>(R.id.snackbar_text)
    textView.gravity = Gravity.CENTER_HORIZONTAL
    textView.textAlignment = View.TEXT_ALIGNMENT_CENTER
    if (!hint) {
      textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen._16sdp))
      val imageView = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_INSIDE
      }
      // Natural width and full height keep the icon level with the message.
      val lp = ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.MATCH_PARENT
      )
      imageView.setImageResource(R.mipmap.ic_launcher_round)
      // Show the launcher icon next to the message text
      (textView.parent as SnackbarContentLayout).addView(imageView, lp)
    }
    sb.show()
  }

  /**
   * If item is absent, the list is unchanged but the removed message still shows.
   */
  fun removeItemFromFavorities(
    context: Context,
    item: Item,
    rootLayout: View
  ) {
    favoritedItems.remove(item)
    toast(context, R.string.removed, rootLayout)
  }

  fun removeApodFromFavorities(
    context: Context,
    apod: Apod,
    rootLayout: View
  ) {
    favoritedApods.remove(apod)
    toast(context, R.string.removed, rootLayout)
  }
}

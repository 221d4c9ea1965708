/*
 * Adapts a list of Items to rows showing a thumbnail, title and creation date. The global
 * MenuHelper.imagesShowed flag picks the row type: 1 shows the full image view, 2 the minimized
 * one. Items whose first data entry is not an "image" show a play drawable unless the adapter was
 * built with videos set. Tapping a row posts a ShowImageDetails event with the row position on the
 * default EventBus.
 */
package space.images.wallpaper.image_video

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import org.greenrobot.eventbus.EventBus

import space.images.wallpaper.R
import space.images.wallpaper.bus.ShowImageDetails
import space.images.wallpaper.menu.MenuHelper
import space.images.wallpaper.models.image_video.Item
import space.images.wallpaper.utils.GlideUtils

/**
 * With videos true, every row loads its first link even when media_type is not "image".
 */
class ImageCategoryAdapter(
    private var list: List<Item>,
    private val videos: Boolean = false
) :
    RecyclerView.Adapter<ImageViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.imagecategoryrow, parent, false)
        return ImageViewHolder(v)
    }

    /**
     * The type ignores position, so all rows share one type and a change of imagesShowed shows
     * only when rows are bound again.
     */
    override fun getItemViewType(position: Int): Int {
        return if (MenuHelper.imagesShowed) 1 else 2
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        val item = list[position]

        if (getItemViewType(position) == 1) {
            FragmentHelper.imageVisibilities(
                holder.image,
                holder.minimizedImage,
                false
            )
            // For example, media_type "video" with videos false loads the play drawable; with
            // videos true it loads links[0].href. Both data and links must be non-empty.
            if (item.data[0].media_type != "image" && !videos) {
                GlideUtils.setImage(
                    R.drawable.play,
                    holder.image.context,
                    holder.image
                )
            } else {
                GlideUtils.setImageFromNet(
                    item.links[0].href,
                    holder.image.context,
                    holder.image
                )
            }
        } else {
            FragmentHelper.imageVisibilities(
                holder.image,
                holder.minimizedImage,
                true
            )
            if (item.data[0].media_type != "image" && !videos) {
                GlideUtils.setImage(
                    R.drawable.play,
                    holder.image.context,
                    holder.minimizedImage
                )
            } else {
                GlideUtils.setImageFromNet(
                    item.links[0].href,
                    holder.image.context,
                    holder.minimizedImage
                )
            }

            // Only the minimized branch hides the progress bar; in the full-image branch its
            // visibility is left unchanged.
            holder.progressBar.visibility = View.GONE
        }

        holder.title.text = item.data[0].title
        holder.date.text = item.data[0].date_created

        holder.itemLayout.setOnClickListener {
            // The event carries the bound position rather than the item, so subscribers must index
            // the same list order.
            ShowImageDetails(position).let {
                EventBus.getDefault().post(it)
                Log.e("desc1", position.toString())
            }
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }
}

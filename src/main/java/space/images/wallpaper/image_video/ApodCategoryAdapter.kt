/*
 * Feeds a RecyclerView with one row per Apod plus a final date-picker row. Item rows use one
 * layout in two modes chosen by MenuHelper.imagesShowed: a full image, or a minimized image with
 * the progress bar hidden. Images load through GlideUtils, which also receives the attached
 * recycler view, the searched position and this adapter. Row taps post ShowApodDetails and date
 * picks post SearchApod on the default EventBus. setList swaps the data and searched position and
 * redraws every row, while resetSearchedPosition clears the position back to -1.
 */
package space.images.wallpaper.image_video

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import org.greenrobot.eventbus.EventBus
import space.images.wallpaper.R
import space.images.wallpaper.bus.SearchApod
import space.images.wallpaper.bus.ShowApodDetails
import space.images.wallpaper.menu.MenuHelper
import space.images.wallpaper.models.image_video.Apod
import space.images.wallpaper.utils.GlideUtils
import java.util.Calendar

class ApodCategoryAdapter
    (private var list: List<Apod>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    // Set in onAttachedToRecyclerView and read by every bind, so binding before attachment would
    // fail on the uninitialized lateinit.
    private lateinit var mRecyclerView: RecyclerView
    // Passed unchanged to each GlideUtils call; -1 means no searched position is set.
    private var searchedPosition = -1

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
    }

    // With 3 apods itemCount is 4, so positions 0 to 2 get type 1 or 2 and position 3 gets type 3.
    // With an empty list only the date row exists.
    override fun getItemViewType(position: Int): Int {
        if (position < itemCount - 1) {
            return if (MenuHelper.imagesShowed) 1 else 2
        }
        // The last row holds the date picker
        return 3
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // create a new view
        val view: View =
            if (viewType == 1 || viewType == 2) LayoutInflater.from(parent.context).inflate(
                R.layout.apodcategoryrow, parent, false
            ) else LayoutInflater.from(parent.context).inflate(
                R.layout.apodcategoryrow2, parent, false
            )

        return if (viewType == 1 || viewType == 2) {
            ApodViewHolder(view)
        } else {
            ApodViewHolder2(view)
        }
    }

    override fun onBindViewHolder(
        viewHolder: RecyclerView.ViewHolder,
        position: Int
    ) {
        // Types 1 and 2 share ApodViewHolder and its layout; they differ only in which image view
        // is shown and loaded.
        val viewType = getItemViewType(position)
        if (viewType == 1 || viewType == 2) {
            val holder = viewHolder as ApodViewHolder
            val item = list[position]
            if (getItemViewType(position) == 1) {
                FragmentHelper.imageVisibilities(holder.image, holder.minimizedImage, false)
                // Any media type other than "image" gets the local play drawable instead of a
                // network load.
                if (item.media_type == "image") {
                    GlideUtils.setImageFromNet(
                        item.url,
                        holder.image.context,
                        holder.image,
                        mRecyclerView,
                        searchedPosition,
                        this
                    )
                } else {
                    GlideUtils.setImage(
                        R.drawable.play,
                        holder.image.context,
                        holder.image,
                        mRecyclerView,
                        searchedPosition,
                        this
                    )
                }
            } else {
                FragmentHelper.imageVisibilities(holder.image, holder.minimizedImage, true)
                if (item.media_type == "image") {
                    GlideUtils.setImageFromNet(
                        item.url,
                        holder.minimizedImage.context,
                        holder.minimizedImage,
                        mRecyclerView,
                        searchedPosition,
                        this
                    )
                } else {
                    GlideUtils.setImage(
                        R.drawable.play,
                        holder.minimizedImage.context,
                        holder.minimizedImage,
                        mRecyclerView,
                        searchedPosition,
                        this
                    )
                }
                // Only minimized mode hides the progress bar here; full mode leaves it as it is.
                holder.progressBar.visibility = View.GONE
            }
            holder.title.text = item.title
            holder.date.text = item.date
            holder.itemLayout.setOnClickListener(View.OnClickListener {
                // The posted index is the position captured at bind time, and each rebind replaces
                // the listener.
                EventBus.getDefault().post(ShowApodDetails(position))
            })
        } else {
            val holder = viewHolder as ApodViewHolder2
            // Kotlin == compares list contents, so any list equal to MenuHelper.favoritedApods
            // hides the date controls, not only that same instance.
            if (list == MenuHelper.favoritedApods) {
                holder.calendarLayout.visibility = View.GONE
                holder.datePicker.visibility = View.GONE
            } else {
                val calendar = Calendar.getInstance()
                calendar.timeInMillis = System.currentTimeMillis()
                // The picker starts at the current day. The zero-based month gets 1 added and
                // nothing is zero-padded, so month index 0 and day 7 end in "-1-7".
                holder.datePicker.init(
                    calendar[Calendar.YEAR],
                    calendar[Calendar.MONTH],
                    calendar[Calendar.DAY_OF_MONTH]
                ) { view, year, month, day ->
                    val date = year.toString() + "-" + (month + 1) + "-" + day
                    EventBus.getDefault().post(SearchApod(date))
                }
            }
        }
    }

    override fun getItemCount(): Int {
        // The extra row is the date picker that getItemViewType puts last.
        return list.size + 1
    }

    fun setList(apodList: List<Apod>, sPosition: Int) {
        list = apodList
        searchedPosition = sPosition
        // A full refresh rebinds every row, so the new searchedPosition reaches each image load.
        notifyDataSetChanged()
    }

    fun resetSearchedPosition() {
        searchedPosition = -1
    }
}

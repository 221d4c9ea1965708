/*
 * Holds the views of one Apod list row, found by id once when the holder is built, so that binding
 * code can reuse them without looking them up again on each bind.
 */
package space.images.wallpaper.image_video

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import space.images.wallpaper.R

class ApodViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var itemLayout: RelativeLayout = itemView.findViewById(R.id.item_rl)
    var image: ImageView = itemView.findViewById(R.id.image)
    var minimizedImage: ImageView = itemView.findViewById(R.id.minimized_image)
    var title: TextView = itemView.findViewById(R.id.title)
    var date: TextView = itemView.findViewById(R.id.date)
    var progressBar: ProgressBar = itemView.findViewById(R.id.progress)
}

/*
 * Holds a category row's views, found once by id, so ChoosingAdapter sets the circle image, the
 * title and the click listener on item_rl without searching again.
 */
package space.images.wallpaper

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class ChoosingHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var itemLayout: RelativeLayout = itemView.findViewById(R.id.item_rl)


    var title: TextView = itemView.findViewById(R.id.title)
    var image : ImageView = itemView.findViewById(R.id.image)
}

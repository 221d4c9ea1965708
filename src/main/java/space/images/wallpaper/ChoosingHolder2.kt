/*
 * Holds the search row's views, found once by id, which ChoosingAdapter fills with the telescope
 * image, shows and watches for an Enter-terminated query.
 */
package space.images.wallpaper

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView

class ChoosingHolder2(itemView: View) : RecyclerView.ViewHolder(itemView){
    var image : ImageView = itemView.findViewById(R.id.image)

    var edit : EditText = itemView.findViewById(R.id.edit)
    var editRl : RelativeLayout = itemView.findViewById(R.id.edit_rl)
}

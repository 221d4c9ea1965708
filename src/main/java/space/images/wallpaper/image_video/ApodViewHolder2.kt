/*
 * Holds the calendar row of the list, keeping its layout and DatePicker found once when the holder
 * is created.
 */
package space.images.wallpaper.image_video

import android.view.View
import android.widget.DatePicker
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import space.images.wallpaper.R

class ApodViewHolder2(itemView: View): RecyclerView.ViewHolder(itemView){
    var calendarLayout: RelativeLayout = itemView.findViewById(R.id.calendar_rl)
    var datePicker: DatePicker = itemView.findViewById(R.id.date_picker)

}

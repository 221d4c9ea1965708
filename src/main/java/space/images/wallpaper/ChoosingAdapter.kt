/*
 * Fills the category chooser list: every row except position 2 shows a circle image and a title
 * from list, and position 2 holds a search field. Rows from position 3 on read list one index
 * back, so getItemCount adds one row for the field. A row tap or an entered search is posted as a
 * ShowCategoryFragment on EventBus, which ChooserFragment.onMessageEvent turns into an added
 * CategoryFragment. The row images depend on position alone, not on the title text.
 */
package space.images.wallpaper

import android.app.Activity
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.recyclerview.widget.RecyclerView
import org.greenrobot.eventbus.EventBus
import space.images.wallpaper.bus.ShowCategoryFragment
import space.images.wallpaper.utils.GlideUtils

class ChoosingAdapter(private val list: List<String>, val activity: Activity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Fixed index of the search row; getItemViewType, the index shift in onBindViewHolder and the
     * image table, which has no case for 2, all rely on it.
     */
    private val searchPosition: Int = 2

    /**
     * Type 1 is a category row and type 2 the search row, matched by onCreateViewHolder to
     * choosingrow or choosingrow2.
     */
    override fun getItemViewType(position: Int): Int {
        if (position != searchPosition) {
            return 1
        }
        return 2
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        if (viewType == 1) {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.choosingrow, parent, false)
            viewHolder = ChoosingHolder(v)


        } else {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.choosingrow2, parent, false)
            viewHolder = ChoosingHolder2(v)
        }
        return viewHolder



    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        var picture: Int

        // Images follow position: with a 13-title list the rows run 0 to 13, position 13 gets
        // neptune, and any position past 13 falls back to play.
        when (position) {
            0 -> {
                picture = R.drawable.current
            }
            1 -> {
                picture = R.drawable.prev
            }
            3 -> {
                picture = R.drawable.galaxy
            }
            4 -> {
                picture = R.drawable.exoplanet
            }
            5 -> {
                picture = R.drawable.sun
            }
            6 -> {
                picture = R.drawable.mercury
            }
            7 -> {
                picture = R.drawable.venus
            }
            8 -> {
                picture = R.drawable.earth
            }
            9 -> {
                picture = R.drawable.mars
            }
            10 -> {
                picture = R.drawable.jupiter
            }
            11 -> {
                picture = R.drawable.saturn
            }
            12 -> {
                picture = R.drawable.uranus
            }
            13 -> {
                picture = R.drawable.neptune
            }
            else -> {
                picture = R.drawable.play
            }
        }




        if (position != searchPosition) {//category row
            var newPosition = position
            // rows after the search field are shifted by one
            if (!(position >= 0 && position < searchPosition)) {
                // For example position 3 reads list[2] and position 13 reads list[12].
                --newPosition

            }
            val data = list[newPosition]

            val holder = viewHolder as ChoosingHolder

            GlideUtils.setCircleImage(picture, activity.applicationContext,holder.image )

            holder.title.text=data
            holder.title.visibility = View.VISIBLE

            // The tap posts only the title, with no search flag.
            holder.itemLayout.setOnClickListener {
                EventBus.getDefault().post(ShowCategoryFragment(data))

            }


        } else {//edittext
            val holder = viewHolder as ChoosingHolder2



            GlideUtils.setCircleImage(R.drawable.telescope, activity.applicationContext,holder.image )


            holder.editRl.visibility=View.VISIBLE

            holder.edit.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {

                    // Input shorter than two characters, not counting the Enter newline, is
                    // ignored, so neither a lone newline nor one character posts a search.
                    if (s != null && s.trimEnd('\n').length < 2) return
                    if (s!!.length > 0) {
                        // Only a trailing newline, as Enter types into the field, sends the query;
                        // other text just waits.
                        if ( s.subSequence(s.length - 1, s.length).toString().equals("\n",true)) {
                            try {
                                // Hides the keyboard before the category opens; a failure here is
                                // only printed, and the event is still posted.
                                val imm: InputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                                //Find the currently focused view, so we can grab the correct window token from it.
                                val view: View? = activity.currentFocus
                                imm.hideSoftInputFromWindow(view?.windowToken, 0)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                Log.e("gboard", Unit.toString())
                            }


                            // Drops the newline and marks the event as a search, so "mars\n" posts
                            // "mars" with true.
                            EventBus.getDefault().post(ShowCategoryFragment(s.subSequence(0, s.length - 1).toString(), true))
                            // Clearing fires afterTextChanged again with empty text, which the
                            // length check above ignores, so no second event is posted.
                            holder.edit.text.clear()



                        }
                    }
                }

            })
        }
    }





    override fun getItemCount(): Int {
        // one extra row for the search field
        return list.size + 1
    }
}

/*
 * Supplies the pager's pages. The page count equals the size of the tab title list; position 0 is
 * a CategoryFragment for the apod string, and every other position is a ChooserFragment.
 */
package space.images.wallpaper

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

import space.images.wallpaper.image_video.CategoryFragment
import space.images.wallpaper.utils.ListCreator

class TabAdapter(val activity: FragmentActivity): FragmentStateAdapter(activity) {
    override fun getItemCount(): Int {
        return ListCreator.tabList(activity.applicationContext).size
    }

    override fun createFragment(position: Int): Fragment {
        //create fragments here

        val frag: Fragment

        // Any position other than 0, including every position after 1, gets a new ChooserFragment.
        if(position == 0){
            frag = CategoryFragment.newInstance(activity.getString(R.string.apod))
        }
        else{
            frag = ChooserFragment.newInstance()
        }

        return frag
    }
}

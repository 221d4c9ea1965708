/*
 * Wraps the fragment transactions of the image and video screens. Two showFragment overloads add a
 * ChildFragment or ApodChildFragment to a parent fragment's child manager under the given
 * container id. The third adds a CategoryFragment to the activity's manager, disables the
 * favorites menu group and detaches the pager adapter. The remove overloads take fragments out of
 * the matching manager, and imageVisibilities switches a row between its full and minimized image.
 */
package space.images.wallpaper.image_video

import android.view.Menu
import android.view.View
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.widget.ViewPager2

import space.images.wallpaper.R
import space.images.wallpaper.models.image_video.Apod
import space.images.wallpaper.models.image_video.Item

object FragmentHelper {
    var visited = false
    fun showFragment(
        item: Item,
        container: Int,
        fragment: Fragment
    ): ChildFragment {
        // commit only schedules the transaction, so the returned fragment may not be attached yet
        // when the caller receives it.
        val childFragment = ChildFragment.newInstance(item)

        fragment.childFragmentManager
            .beginTransaction()
            .add(container, childFragment)
            .commit()

        return childFragment
    }

    fun showFragment(
        item: Apod,
        container: Int,
        fragment: Fragment
    ): ApodChildFragment {
        val childFragment = ApodChildFragment.newInstance(item)

        fragment.childFragmentManager
            .beginTransaction()
            .add(container, childFragment)
            .commit()

        return childFragment
    }

    fun showFragment(
        container: Int,
        activity: FragmentActivity,
        mainMenu: Menu?,
        viewPager2: ViewPager2,
        apod: Boolean = false
    ): CategoryFragment {

        // The apod flag picks which favorites string becomes the category fragment's argument, for
        // example true gives show_apod_favorities.
        val fragment = CategoryFragment.newInstance(
            activity.getString(if (apod) R.string.show_apod_favorities else R.string.show_space_images_favorities)
        )

        activity.supportFragmentManager
            .beginTransaction()
            .add(container, fragment)
            .commit()
        
        // With a null menu this step is skipped and only the pager is changed.
        mainMenu?.setGroupEnabled(R.id.favorities, false)
        // Clearing the adapter drops the pager's pages while the category fragment covers the
        // container.
        viewPager2.adapter = null

        return fragment
    }

    fun remove(childFragment: Fragment, parentFragment: Fragment) {
        parentFragment.childFragmentManager.beginTransaction().remove(childFragment).commit()
    }

    fun remove(fragment: Fragment, activity: FragmentActivity) {
        activity.supportFragmentManager
            .beginTransaction()
            .remove(fragment)
            .commit()
        // Pops the top back-stack entry synchronously if there is one; with an empty back stack
        // nothing is popped.
        activity.supportFragmentManager.popBackStackImmediate()
    }

    /**
     * Exactly one of the two views is visible afterwards: minimized true shows minimizedImage and
     * hides image, false does the reverse.
     */
    fun imageVisibilities(image: ImageView, minimizedImage: ImageView, minimized: Boolean) {
        if (minimized) {
            minimizedImage.visibility = View.VISIBLE
            image.visibility = View.GONE
        } else {
            minimizedImage.visibility = View.GONE
            image.visibility = View.VISIBLE
        }
    }

}

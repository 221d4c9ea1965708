/*
 * A base fragment for others to extend, driving view setup and app-wide events from lifecycle
 * callbacks. After recreation it looks up its child fragment, links web URLs in the description
 * and loads the zoom image on start, then fades the zoom view in and posts TabLayout(true) on
 * resume. It posts TabLayout(false) on pause, builds the menu from its arguments, and on stop
 * clears the zoom click listener and sets FragmentHelper.visited.
 */
package space.images.wallpaper.image_video

import android.os.Bundle
import android.text.util.Linkify
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.greenrobot.eventbus.EventBus
import space.images.wallpaper.R
import space.images.wallpaper.bus.TabLayout
import space.images.wallpaper.utils.AnimHelper
import space.images.wallpaper.utils.GlideUtils

const val PARAM1 = "param1"
const val PARAM2 = "param2"
const val SEARCH = "search"

open class BaseFragment : Fragment() {

    var childFragment: Fragment? = null
    var rootLayout: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        if (savedInstanceState != null) {
            // The fragment manager restores the child after recreation; on first creation
            // childFragment stays null.
            childFragment = childFragmentManager.findFragmentById(R.id.child_fragment_container)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // State is deliberately not saved
    }

    override fun onStart() {
        super.onStart()
        Linkify.addLinks(requireView().findViewById<TextView>(R.id.desc), Linkify.WEB_URLS)
        GlideUtils.setImage(
            R.drawable.zoom2, requireContext(),
            requireView().findViewById(R.id.zoom)
        )
    }

    override fun onResume() {
        super.onResume()
        AnimHelper.alphaAnimation(requireView().findViewById(R.id.zoom), 1500)
        EventBus.getDefault().post(TabLayout(true))
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first stops menu items from piling up across inflations.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu, menu)

        // PARAM2 must hold a Boolean, or this cast throws; true disables the fav group and shows
        // remove_fav.
        if (requireArguments().get(PARAM2) as Boolean) {
            menu.setGroupEnabled(R.id.fav, false)
            val item = menu.findItem(R.id.remove_fav)
            item.isVisible = true
        }
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().post(TabLayout(false))
    }

    override fun onStop() {
        super.onStop()
        // This runs on every stop, leaving the zoom view with no click handler.
        requireView().findViewById<ImageView>(R.id.zoom).setOnClickListener(null)
        FragmentHelper.visited = true
    }
}

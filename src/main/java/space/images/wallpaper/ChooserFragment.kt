package space.images.wallpaper

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import space.images.wallpaper.bus.ShowCategoryFragment
import space.images.wallpaper.image_video.CategoryFragment
import space.images.wallpaper.image_video.FragmentHelper
import space.images.wallpaper.utils.ListCreator

/**
 * Shows the category list with a search row. It tracks the open CategoryFragment so that a back
 * press closes it before leaving.
 */
class ChooserFragment : Fragment() {
    /**
     * This is non-null only while a child CategoryFragment opened by onMessageEvent is shown. It
     * is cleared when back removes that child, and back re-reads it from the container first.
     */
    var categoryFragment: CategoryFragment? = null

    companion object{
         fun newInstance(): ChooserFragment {
            return ChooserFragment()
        }
    }
    private var rootLayout: View? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        rootLayout = inflater.inflate(R.layout.fragment_choosing, container, false)

        return rootLayout
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.recyclerview).layoutManager = LinearLayoutManager(requireContext())
        val list = ListCreator.planetsList2(requireContext())
        val adapter = ChoosingAdapter(list, requireActivity())
        requireView().findViewById<RecyclerView>(R.id.recyclerview).adapter= adapter

        // Closes an open category first; otherwise hands the back press on to the activity.
        val callback = object : OnBackPressedCallback(true /* enabled by default */) {
            override fun handleOnBackPressed() {
                // Handle the back button event. The open list is read from the container, so a
                // list already closed by ZeroImages or restored from saved state counts as it is.
                categoryFragment = childFragmentManager.findFragmentById(R.id.fragment_contener) as CategoryFragment?
                if(categoryFragment != null){
                    FragmentHelper.remove(categoryFragment!!, this@ChooserFragment)
                    categoryFragment = null
                }else if (isEnabled) {
                    // The callback is disabled before delegating to the activity. Otherwise the
                    // dispatcher would route this back press to it again and loop. Nothing here
                    // re-enables it.
                    isEnabled = false
                    requireActivity().onBackPressed()
                }
            }
        }
        // Passing this fragment as owner ties the callback to its lifecycle, so it stops
        // intercepting once the fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)


    }

    override fun onStart() {
        super.onStart()
        // Events are received only between onStart and onStop. Rows tapped while stopped open
        // nothing.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)

    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ShowCategoryFragment) {
        categoryFragment = CategoryFragment.newInstance(event.category, event.search)
        // Every event adds a new child. Only the latest is tracked, so back removes just that one.
        childFragmentManager.beginTransaction().add(R.id.fragment_contener, categoryFragment!!).commit()
    }



}

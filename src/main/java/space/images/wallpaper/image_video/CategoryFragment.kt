/*
 * Shows one category of space images, videos or APOD entries in a RecyclerView and opens a detail
 * fragment for a tapped item in a child container. The category string from the arguments selects
 * which NetHelper loader getFromNet calls, and onStart adds a scroll listener that asks for the
 * next page in paged categories. Between onResume and onPause the fragment is registered on
 * EventBus, so posted events trigger loading, self-removal on empty results, detail display, APOD
 * date search and redraws. Item lists are shared through NetHelper.images and NetHelper.apods, and
 * the back callback closes an open detail fragment before the activity handles back.
 */
package space.images.wallpaper.image_video

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import space.images.wallpaper.R
import space.images.wallpaper.bus.GetFromNet
import space.images.wallpaper.bus.Invalidate
import space.images.wallpaper.bus.MenuImagesSizeOptions
import space.images.wallpaper.bus.SearchApod
import space.images.wallpaper.bus.ShowApodDetails
import space.images.wallpaper.bus.ShowImageDetails
import space.images.wallpaper.bus.ZeroImages
import space.images.wallpaper.menu.MenuHelper
import space.images.wallpaper.net.InternetHelper
import space.images.wallpaper.net.NetHelper
import space.images.wallpaper.net.Validator
import space.images.wallpaper.rating.RateHelper
import space.images.wallpaper.utils.ListCreator

class CategoryFragment : Fragment() {
    companion object {
        /**
         * Stores the category under "param1" with the search flag; onCreateView reads both back
         * with hard casts, so a fragment built without these arguments fails there.
         */
        fun newInstance(category: String, search: Boolean = false): CategoryFragment {
            val args = Bundle().apply {
                putString("param1", category)
                putBoolean("search", search)
            }
            return CategoryFragment().apply { arguments = args }
        }
    }

    /**
     * Can be rewritten in getFromNet (galaxies becomes galaxy, exoplanets becomes exoplanet), so
     * onStart, the scroll listener and favorited() compare against the rewritten value.
     */
    private var category: String = ""

    private var search: Boolean = false
    private lateinit var rootLayout: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        rootLayout = inflater.inflate(R.layout.fragment_category, container, false)
        category = requireArguments().get("param1") as String
        search = requireArguments().get("search") as Boolean
        // After recreation the child fragment manager restores any detail fragment, so it is
        // looked up again by container id so that back can still close it.
        if (savedInstanceState != null) {
            descriptionFragment =
                childFragmentManager.findFragmentById(R.id.fragment_contener)
        }
        return rootLayout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Resets the shared ListCreator.lastYear before this view's first load.
        ListCreator.lastYear = 0
        getFromNet()
        // Bound to viewLifecycleOwner, so the callback is removed when the view is destroyed and
        // is not left on the dispatcher.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {

                    if (descriptionFragment != null) {

                        FragmentHelper.remove(descriptionFragment!!, this@CategoryFragment)
                        descriptionFragment = null
                        RateHelper.rateApp(requireActivity())
                    } else {

                        // Disabling before calling onBackPressed stops the dispatcher from sending
                        // the same back press to this callback again; the callback then stays
                        // disabled for the rest of this view.
                        if (isEnabled) {
                            isEnabled = false
                            requireActivity().onBackPressed()
                        }
                    }
                }
            }
        )
    }

    /**
     * Set by the ShowImageDetails and ShowApodDetails handlers and cleared only by the back
     * callback; while it is non-null, back closes the detail instead of leaving.
     */
    var descriptionFragment: Fragment? = null

    /**
     * nextAfterScroll is true only for page requests from scrolling or a GetFromNet event. The
     * work runs inside InternetHelper.checkAndGo, and the category is matched against localized
     * resource strings.
     */
    private fun getFromNet(nextAfterScroll: Boolean = false) {
        if (requireActivity().isFinishing) return
        InternetHelper.checkAndGo(activity = requireActivity(), {
            when (category) {
                getString(R.string.newest) ->
                    NetHelper.imagesResponseByYears(
                        category,
                        requireView().findViewById(
                            R.id.recyclerview
                        ),
                        requireView().findViewById(
                            R.id.progress_rl
                        ),
                        true
                    )
                getString(R.string.newest2) ->
                    NetHelper.imagesResponseByYears(
                        category,
                        requireView().findViewById(
                            R.id.recyclerview
                        ),
                        requireView().findViewById(
                            R.id.progress_rl
                        ),
                        false, true
                    )
                getString(R.string.show_space_images_favorities) -> {
                    NetHelper.favoritedImagesToRecyclerView(
                        requireView().findViewById(
                            R.id.recyclerview
                        ),
                        requireView().findViewById(
                            R.id.progress_rl
                        )
                    )
                    // After favorites are bound, NetHelper.images is pointed at
                    // MenuHelper.favoritedItems so that ShowImageDetails positions index into the
                    // favorites list.
                    NetHelper.images = MenuHelper.favoritedItems
                }
                getString(R.string.show_apod_favorities) -> {
                    NetHelper.favoritedApodsToRecyclerView(
                        requireView().findViewById(
                            R.id.recyclerview
                        ),
                        requireView().findViewById(
                            R.id.progress_rl
                        )
                    )
                    // Same for APODs: ShowApodDetails positions then index into
                    // MenuHelper.favoritedApods.
                    NetHelper.apods = MenuHelper.favoritedApods
                }
                getString(R.string.galaxies) -> {
                    // Once category is rewritten to the galaxy string, later getFromNet calls no
                    // longer match this branch and reach the else branch, which passes the search
                    // flag in place of false.
                    category = getString(R.string.galaxy)
                    NetHelper.imagesResponseByYears(
                        category,
                        requireView().findViewById(
                            R.id.recyclerview
                        ),
                        requireView().findViewById(
                            R.id.progress_rl
                        ),
                        false,
                        false,
                        false,
                        nextAfterScroll
                    )
                }
                getString(R.string.exoplanets) -> {
                    category = getString(R.string.exoplanet)
                    NetHelper.imagesResponseByYears(
                        category,
                        requireView().findViewById(
                            R.id.recyclerview
                        ),
                        requireView().findViewById(
                            R.id.progress_rl
                        ),
                        false,
                        false,
                        false,
                        nextAfterScroll
                    )
                }
                getString(R.string.videos) -> {
                    NetHelper.videosResponseByYears(
                        recyclerview = requireView().findViewById(
                            R.id.recyclerview
                        ),
                        progressBar = requireView().findViewById(
                            R.id.progress_rl
                        ),
                        nextAfterScroll = nextAfterScroll
                    )
                }
                getString(R.string.apod) -> {
                    NetHelper.apodResponse(
                        requireView().findViewById(
                            R.id.recyclerview
                        ),
                        requireActivity(),
                        progressRl = requireView().findViewById(
                            R.id.progress_rl
                        )
                    )
                }
                else -> {
                    // Covers every other category and search queries, passing the search flag from
                    // the arguments.
                    NetHelper.imagesResponseByYears(
                        category,
                        requireView().findViewById(
                            R.id.recyclerview
                        ),
                        requireView().findViewById(
                            R.id.progress_rl
                        ),
                        false,
                        false,
                        search, nextAfterScroll
                    )
                }
            }
        }, true)
    }

    override fun onStart() {
        super.onStart()

        // Set on every start; the adapter itself is supplied by the NetHelper loaders.
        requireView().findViewById<RecyclerView>(R.id.recyclerview).layoutManager =
            LinearLayoutManager(requireContext())

        requireView().findViewById<TextView>(R.id.progress_text).text = category

        // APOD, newest and newest2 load once, so only the other categories get a paging listener.
        if (category != getString(R.string.apod) &&
            category != getString(R.string.newest) &&
            category != getString(R.string.newest2)
        )
            // Added in onStart and removed by clearOnScrollListeners in onStop, so each visible
            // period has exactly one listener.
            requireView().findViewById<RecyclerView>(R.id.recyclerview).addOnScrollListener(object :
                RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)

                    // Load the next page once the last item becomes visible
                    if (NetHelper.lastVisiblePosition(
                            requireView().findViewById<RecyclerView>(R.id.recyclerview)
                        ) ==
                        NetHelper.images.size - 1 &&
                        category != getString(R.string.apod) && category != getString(R.string.newest) &&
                        category != getString(R.string.newest2) &&
                        !Validator.tooFast()
                    ) {
                        // With 20 entries in NetHelper.images, scrolling until position 19 is the
                        // last visible one requests the next page, unless Validator.tooFast
                        // reports that the previous trigger was too recent.
                        getFromNet(nextAfterScroll = true)
                        Log.e("scroll!", "getfromnet")
                    }
                }
            })
    }

    /**
     * Holds the MenuHelper.imagesShowed value last applied to the list; onResume compares the two
     * to redraw if the menu setting changed while paused.
     */
    private var imagesShowed = true

    override fun onResume() {
        // Registering here and unregistering in onPause keeps a single registration, because
        // EventBus throws if the same subscriber registers twice.
        EventBus.getDefault().register(this)
        super.onResume()
        if (MenuHelper.imagesShowed != imagesShowed) {
            imagesShowed = MenuHelper.imagesShowed
            onMessageEvent(Invalidate())
        }
        // Tells listeners that image size options apply while this fragment is resumed; onPause
        // posts false.
        EventBus.getDefault().post(MenuImagesSizeOptions(true))
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
        EventBus.getDefault().post(MenuImagesSizeOptions(false))
    }

    override fun onStop() {
        super.onStop()
        // Clearing here keeps the listeners added again in onStart from piling up across
        // stop/start cycles.
        requireView().findViewById<RecyclerView>(R.id.recyclerview).clearOnChildAttachStateChangeListeners()
        requireView().findViewById<RecyclerView>(R.id.recyclerview).clearOnScrollListeners()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: GetFromNet) {
        // Lets other code request a load or the next page without holding this fragment.
        getFromNet(event.afterScroll)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ZeroImages) {
        // requireParentFragment throws if this fragment is not nested in another fragment.
        FragmentHelper.remove(this, requireParentFragment())
        MenuHelper.toast(
            requireParentFragment().requireContext(),
            R.string.no_results,
            requireView().findViewById(R.id.recyclerview)
        )
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ShowImageDetails) {
        // The position must index NetHelper.images as the adapter shows it; favorited() tells the
        // detail whether the item came from a favorites list.
        descriptionFragment = ImageFragment.newInstance(
            NetHelper.images[event.position], favorited()
        )
        childFragmentManager.beginTransaction()
            .add(R.id.fragment_contener, descriptionFragment!!)
            .commit()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ShowApodDetails) {
        // Same pattern as images, indexing NetHelper.apods.
        descriptionFragment = ApodFragment.newInstance(
            NetHelper.apods[event.position], favorited()
        )
        childFragmentManager.beginTransaction()
            .add(R.id.fragment_contener, descriptionFragment!!)
            .commit()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: SearchApod) {
        // Results go to the same RecyclerView, using the activity as context.
        NetHelper.apodSearch(
            event.date,
            requireView().findViewById(R.id.recyclerview),
            requireActivity()
        )
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: Invalidate) {
        // With no adapter yet there is nothing to redraw.
        if (requireView().findViewById<RecyclerView>(R.id.recyclerview).adapter == null) return
        val adapter = requireView().findViewById<RecyclerView>(R.id.recyclerview).adapter
        // Detaching and reattaching the same adapter makes the RecyclerView rebuild all visible
        // rows, so they bind again with the current MenuHelper.imagesShowed.
        requireView().findViewById<RecyclerView>(R.id.recyclerview).adapter = null
        requireView().findViewById<RecyclerView>(R.id.recyclerview).adapter = adapter
        imagesShowed = MenuHelper.imagesShowed
    }

    /**
     * True only for the two favorites categories, whose names are never rewritten in getFromNet.
     */
    private fun favorited(): Boolean =
        category == getString(R.string.show_space_images_favorities) ||
            category == getString(R.string.show_apod_favorities)
}

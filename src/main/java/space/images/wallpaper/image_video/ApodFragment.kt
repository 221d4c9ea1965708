/*
 * Shows one Apod entry whose JSON arrives in the fragment arguments. Images load through Glide and
 * can open a zoom child fragment, while any other media type plays in an embedded YouTube player.
 * The entry is parsed in onCreateView and read by every later callback, so newInstance must supply
 * the arguments and onCreateView must run before onStart, the menu or the permission result. The
 * options menu sets the wallpaper, saves, shares or changes favorites using the parsed entry and
 * the inflated root layout. The open child fragment is shared with the back handler, which closes
 * it before letting back leave the screen.
 */
package space.images.wallpaper.image_video

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.Base64
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerSupportFragmentX

import org.greenrobot.eventbus.EventBus

import space.images.wallpaper.BuildConfig
import space.images.wallpaper.R
import space.images.wallpaper.bus.Invalidate
import space.images.wallpaper.menu.MenuHelper
import space.images.wallpaper.menu.ShareTask
import space.images.wallpaper.models.image_video.Apod
import space.images.wallpaper.utils.GlideUtils
import space.images.wallpaper.utils.Gsoner
import space.images.wallpaper.utils.PlayerUtils

class ApodFragment : BaseFragment() {

    /**
     * Null until onCreateView parses the arguments; every later `item!!` relies on that having
     * happened.
     */
    private var item: Apod? = null
    /**
     * Set only when a player starts fresh, and read by onPause to clear its listener.
     */
    private var player: YouTubePlayer? = null

    /**
     * Registered as a field initializer because AndroidX requires registerForActivityResult before
     * the fragment is created. On a grant it saves exactly as the menu path does, and a denial
     * does nothing.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
            if (isGranted) {
                // The substring keeps index 38 up to, but not including, the last four characters.
                // For a 60-character URL, lastIndex is 59, the end is 56, and the name is
                // characters 38 to 55.
                MenuHelper.saveImage(
                    requireContext().applicationContext,
                    requireView().findViewById(R.id.image),
                    // file name cut out of the image URL
                    item!!.url.substring(38, item!!.url.lastIndex - 3),
                    rootLayout!!
                )
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        rootLayout = inflater.inflate(R.layout.fragment_apod, container, false)
        // Parsed here, before onStart and the menu callbacks run, so they all see a non-null item.
        item =
            Gsoner.gsonParser.fromJson(requireArguments().get(ARG_PARAM1) as String, Apod::class.java)
        return rootLayout
    }

    override fun onStart() {
        // Only the exact value "image" takes this branch; any other media type goes to the YouTube
        // player.
        if (item!!.media_type == "image") {
            GlideUtils.setImageFromNet(item!!.url, requireContext(), requireView().findViewById(R.id.image))
            // When Gsoner.childVisible is set, the zoom fragment opens at once instead of waiting
            // for a tap on the zoom icon.
            if (Gsoner.childVisible) {
                childFragment = FragmentHelper.showFragment(item!!, R.id.child_fragment_container, this)
            }
            requireView().findViewById<ImageView>(R.id.zoom).setOnClickListener {
                childFragment = FragmentHelper.showFragment(item!!, R.id.child_fragment_container, this)
            }
        } else {
            // The YouTube key is stored Base64-encoded in BuildConfig and decoded to UTF-8 just
            // before initialize. A restart replaces the player that the last start added.
            val youTubePlayerFragment = YouTubePlayerSupportFragmentX.newInstance()
            childFragmentManager.beginTransaction().replace(R.id.youtube_fragment, youTubePlayerFragment).commit()
            youTubePlayerFragment.initialize(Base64.decode(BuildConfig.ytb, Base64.DEFAULT).toString(Charsets.UTF_8), object : YouTubePlayer.OnInitializedListener{
                override fun onInitializationSuccess(
                    provider: YouTubePlayer.Provider,
                    youTubePlayer: YouTubePlayer,
                    wasRestored: Boolean
                ) {
                    // A restored player keeps its earlier state, so only a fresh one is stored and
                    // given the URL to play.
                    if (!wasRestored && item != null){
                        player = youTubePlayer
                        PlayerUtils.play(
                            item!!.url,
                            youTubePlayer,
                            requireView().findViewById(R.id.image),
                            requireView().findViewById(R.id.apod_rl)
                        )
                        requireView().findViewById<ImageView>(R.id.zoom).visibility = View.GONE
                    }
                }
                override fun onInitializationFailure(
                    provider: YouTubePlayer.Provider,
                    youTubeInitializationResult: YouTubeInitializationResult
                ) {
                }

            })
        }
        requireView().findViewById<TextView>(R.id.title).text = item!!.title
        requireView().findViewById<TextView>(R.id.date).text = item!!.date
        // The plain text is set first and then replaced by the HTML-parsed text. API 24 and later
        // use the flag overload, and older versions use the single-argument form.
        requireView().findViewById<TextView>(R.id.desc).text = item!!.explanation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            requireView().findViewById<TextView>(R.id.desc).text =
                Html.fromHtml(item!!.explanation, Html.FROM_HTML_MODE_LEGACY)}
        else{
            requireView().findViewById<TextView>(R.id.desc).text = Html.fromHtml(item!!.explanation)
        }
        super.onStart()
        // Tied to this fragment's lifecycle, so the dispatcher consults it only while the fragment
        // is at least started.
        requireActivity().onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // The first back press closes an open zoom fragment. A later one disables this
                    // callback and re-dispatches, so the next handler or the activity default
                    // runs.
                    if (childFragment != null){
                        FragmentHelper.remove(childFragment!!, this@ApodFragment)
                        childFragment = null
                    }else{
                        // Disabling before calling onBackPressed keeps the re-dispatched press
                        // from reaching this callback again and looping.
                        if (isEnabled) {
                            isEnabled = false
                            requireActivity().onBackPressed()
                        }
                    }
                }
            })
    }

    override fun onResume() {
        super.onResume()
        // The zoom icon is hidden again on every resume for videos, not only when a fresh player
        // starts.
        if (item!!.media_type == "video") requireView().findViewById<ImageView>(R.id.zoom).visibility = View.GONE
    }

    override fun onPause() {
        super.onPause()
        if (player != null) {
            // Clearing the state listener stops player events from reaching this fragment while it
            // is paused.
            player!!.setPlayerStateChangeListener(null)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Wallpaper and save both act on the image view, so they are removed for anything that is
        // not an image.
        if (item!!.media_type != "image") {
            menu.removeItem(R.id.wallpaper)
            menu.removeItem(R.id.save)
        }
    }

    override fun onOptionsItemSelected(itm: MenuItem): Boolean {
        when (itm.itemId) {
            R.id.wallpaper -> MenuHelper.setWallPaper(
                requireContext().applicationContext,
                requireView().findViewById(R.id.image), rootLayout!!
            )
            R.id.save -> {
                when {
                    // With the storage permission already granted it saves at once; otherwise the
                    // launcher asks, and its callback performs the save.
                    ContextCompat.checkSelfPermission(
                        requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED -> {
                        MenuHelper.saveImage(
                            requireContext().applicationContext,
                            requireView().findViewById(R.id.image),
                            // file name cut out of the image URL
                            item!!.url.substring(38, item!!.url.lastIndex - 3),
                            rootLayout!!
                        )
                    }
                    else -> requestPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
            }
            R.id.share -> {
                // An image passes its URL to execute. A video passes the URL to the constructor
                // and runs execute with a single null argument.
                if (item!!.media_type == "image")ShareTask(requireContext(), item!!.title).execute(item!!.url)
                else ShareTask(requireContext(), item!!.title, item!!.url).execute(*arrayOf<String?>(null))
            }
            R.id.favorities -> MenuHelper.addToApodFavorities(requireContext().applicationContext, item!!, rootLayout!!)
            R.id.remove_fav -> {
                MenuHelper.removeApodFromFavorities(requireContext().applicationContext, item!!, rootLayout!!)
                // After removal the menu item is disabled, and an Invalidate event is posted so
                // that subscribers can refresh.
                itm.setEnabled(false)
                EventBus.getDefault().post(Invalidate())
            }
        }
        // Returns true for every item, including ids that no branch matches.
        return true
    }

    companion object {
        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"

        /**
         * The entry is stored as Gson JSON and the favorited flag under its own key. onCreateView
         * reads the JSON back.
         */
        fun newInstance(item: Apod, favorited: Boolean = false) =
            ApodFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, Gsoner.gsonParser.toJson(item))
                    putBoolean(ARG_PARAM2, favorited)
                }
            }

    }
}

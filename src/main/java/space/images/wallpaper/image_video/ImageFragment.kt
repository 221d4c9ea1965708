/*
 * Shows one media item, decoded from JSON passed in the fragment arguments. The item appears
 * either as a network image with a zoom button or as a video played through ExoPlayer, together
 * with its title, date and HTML description. onCreateView parses the item, onStart fills the views
 * and starts the player, and onStop releases the player and keeps its position so the next onStart
 * resumes from there. The options menu adds or removes favorites, saves the image, sets the
 * wallpaper or shares the item, and video items lose the save and wallpaper entries. A first back
 * press closes a child fragment opened by zoom before back leaves the screen.
 */
package space.images.wallpaper.image_video

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.Html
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

import com.google.android.exoplayer2.SimpleExoPlayer

import org.greenrobot.eventbus.EventBus

import space.images.wallpaper.R
import space.images.wallpaper.bus.Invalidate
import space.images.wallpaper.menu.MenuHelper
import space.images.wallpaper.menu.ShareTask
import space.images.wallpaper.models.image_video.Item
import space.images.wallpaper.utils.GlideUtils
import space.images.wallpaper.utils.Gsoner
import space.images.wallpaper.utils.PlayerUtils

class ImageFragment : BaseFragment() {
    /**
     * Set in onCreateView, and every later callback dereferences it with !!, expecting at least
     * one data entry and, for display and sharing, at least one link.
     */
    private var item: Item? = null
    private var player: SimpleExoPlayer? = null
    /**
     * Position returned by PlayerUtils.release in onStop and handed back to startPlayer in
     * onStart, so a stop and start cycle resumes playback where it left off; it starts at 0.
     */
    private var playerMillis: Long = 0
    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the fragment is created.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
            if (isGranted) {
                // Performs the same save as the granted branch of the menu handler; if permission
                // is denied, nothing happens.
                MenuHelper.saveImage(
                    requireContext().applicationContext,
                    requireView().findViewById(R.id.image),
                    item!!.data[0].nasa_id,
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
        rootLayout = inflater.inflate(R.layout.fragment_image, container, false)
        // The key "param1" holds the JSON written by newInstance; the "param2" flag is not read in
        // this class.
        item = Gsoner.gsonParser.fromJson(requireArguments()["param1"] as String, Item::class.java)
        return rootLayout
    }


    override fun onStart() {
        // The media_type string picks the branch; any other value fills only the text views.
        if (item!!.data[0].media_type == "image") {
            GlideUtils.setImageFromNet(
                path = item!!.links!![0].href,
                context = requireActivity().applicationContext,
                imageView = requireView().findViewById(R.id.image)
            )
            requireView().findViewById<ImageView>(R.id.zoom).setOnClickListener {
                childFragment = FragmentHelper.showFragment(
                    item!!,
                    R.id.child_fragment_container,
                    this
                )
            }
        } else if (item!!.data[0].media_type == "video") {
            // The video file sits next to its thumbnail under the same base URL
            val videoUrl: String =
                item!!.links!![0].href.replace("thumb.jpg", "mobile.mp4")

            // The null check keeps a repeated onStart from creating a second player; onStop clears
            // the field so the next start builds a fresh one.
            if (player == null) {
                player = PlayerUtils.startPlayer(
                    requireContext(),
                    videoUrl, requireView().findViewById(R.id.video_view),
                    requireView().findViewById(R.id.web_view_rl),
                    playerMillis
                )
            }
            requireView().findViewById<ImageView>(R.id.zoom).visibility = View.GONE
        }
        requireView().findViewById<TextView>(R.id.title).text = item!!.data[0].title
        requireView().findViewById<TextView>(R.id.date).text = item!!.data[0].date_created
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            requireView().findViewById<TextView>(R.id.desc).text =
                Html.fromHtml(item!!.data[0].description, Html.FROM_HTML_MODE_LEGACY);
        } else {
            requireView().findViewById<TextView>(R.id.desc).text =
                Html.fromHtml(item!!.data[0].description);
        }

        // Reopens the child fragment in onStart whenever Gsoner.childVisible is set, without
        // waiting for a zoom tap.
        if (Gsoner.childVisible) {
            childFragment = FragmentHelper.showFragment(item!!, R.id.child_fragment_container, this)
        }
        super.onStart()
        // The callback is tied to this fragment as lifecycle owner, so it is removed when the
        // fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true /* enabled by default */) {
                override fun handleOnBackPressed() {
                    // The first press closes the child fragment; with no child, the callback
                    // disables itself before re-dispatching back, so the activity's normal
                    // handling runs instead of calling this callback again.
                    if (childFragment != null) {
                        FragmentHelper.remove(childFragment!!, this@ImageFragment)
                        childFragment = null
                    } else {
                        if (isEnabled) {
                            isEnabled = false
                            requireActivity().onBackPressed()
                        }
                    }
                }
            }
        )
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Video items have no image in the ImageView that save and wallpaper read, so those
        // entries are removed.
        if (item!!.data[0].media_type == "video") {
            menu.removeItem(R.id.wallpaper)
            menu.removeItem(R.id.save)
        }

    }

    override fun onResume() {
        super.onResume()
        if (item!!.data[0].media_type == "video") {
            requireView().findViewById<ImageView>(R.id.zoom).visibility = View.GONE
        }
    }

    override fun onStop() {
        super.onStop()
        if (player != null) {
            playerMillis = PlayerUtils.release(player!!)
            player = null
        }
    }

    override fun onOptionsItemSelected(itm: MenuItem): Boolean {
        when (itm.itemId) {
            R.id.favorities -> {
                MenuHelper.addToItemFavorities(requireContext().applicationContext, item!!,
                    rootLayout!!)
            }
            R.id.remove_fav -> {
                MenuHelper.removeItemFromFavorities(requireContext().applicationContext,
                    item!!,
                    rootLayout!!)
                // Disables the entry so it cannot be tapped twice, and posts Invalidate on the
                // default EventBus so subscribers can refresh.
                itm.isEnabled = false
                EventBus.getDefault().post(Invalidate())
            }
            R.id.save -> {
                // When permission is already granted the image is saved at once; otherwise the
                // launcher asks, and its callback does the save.
                if (ContextCompat.checkSelfPermission(requireContext(), WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                ) {
                    MenuHelper.saveImage(
                        requireContext().applicationContext,
                        requireView().findViewById(R.id.image),
                        item!!.data[0].nasa_id,
                        rootLayout!!
                    )
                } else {
                    requestPermissionLauncher.launch(
                        WRITE_EXTERNAL_STORAGE)
                }
            }
            R.id.wallpaper -> MenuHelper.setWallPaper(
                context = requireContext().applicationContext,
                imageView = requireView().findViewById(R.id.image),
                rootLayout = rootLayout!!
            )
            R.id.share -> {
                // Shares the first link href, which for videos is the thumbnail URL, with the item
                // title.
                ShareTask(requireContext(), item!!.data[0].title).execute(item!!.links!![0].href)
            }
        }
        // Returns true for every item id, including ones not matched above.
        return true
    }

    companion object {
        /**
         * Serializes the item with the shared Gson parser under "param1" and stores favorited
         * under "param2".
         */
        fun newInstance(item: Item, favorited: Boolean = false): ImageFragment {
            val fragment = ImageFragment()
            val args = Bundle()
            args.putString("param1", Gsoner.gsonParser.toJson(item))
            args.putBoolean("param2", favorited)
            fragment.arguments = args
            return fragment
        }
    }
}

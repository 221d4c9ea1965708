package space.images.wallpaper.image_video

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import space.images.wallpaper.R
import space.images.wallpaper.models.image_video.Apod
import space.images.wallpaper.utils.GlideUtils
import space.images.wallpaper.utils.Gsoner
import unnamed.TouchImageView

class ApodChildFragment : Fragment() {
    private var rootLayout: View? = null
    private var item: Apod? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Reads the JSON that newInstance stored under "param1"; requireArguments throws if the
        // fragment was built without arguments.
        item = Gsoner.gsonParser.fromJson(requireArguments()["param1"] as String, Apod::class.java)
        rootLayout = inflater.inflate(R.layout.child_fragment, container, false)
        return rootLayout
    }

    override fun onStart() {
        super.onStart()
        val photoView = TouchImageView(requireContext())
        photoView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // The image view is built and added in onStart, after onCreateView has inflated the
        // container. A restart replaces the one that the last start added.
        requireView().findViewById<RelativeLayout>(R.id.child_fragment_rl).removeAllViews()
        requireView().findViewById<RelativeLayout>(R.id.child_fragment_rl).addView(photoView)
        GlideUtils.setImageFromNet(
            item!!.url, requireActivity().applicationContext, photoView
        )
        // Set true here and back to false in onStop, so the flag tracks whether this fragment is
        // started.
        Gsoner.childVisible = true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Intentionally skips the default state saving
    }

    override fun onStop() {
        Gsoner.childVisible = false
        super.onStop()
    }

    companion object {
        /**
         * Creates a fragment that shows the image of the given item.
         */
        fun newInstance(item: Apod): ApodChildFragment {
            val fragment = ApodChildFragment()
            val args = Bundle()
            // The item is stored as a Gson JSON string and parsed back in onCreateView.
            args.putString("param1", Gsoner.gsonParser.toJson(item))
            fragment.arguments = args
            return fragment
        }
    }
}

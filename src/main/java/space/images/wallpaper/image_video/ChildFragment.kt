/*
 * Shows one Item as a zoomable full-size image inside a nested fragment. newInstance stores the
 * item as JSON in the arguments, and onCreateView parses it back before inflating the layout. Each
 * onStart builds a TouchImageView, puts it in the layout's RelativeLayout and loads the first link
 * through GlideUtils. The shared Gsoner.childVisible flag is set true there and cleared in onStop,
 * so other code can tell whether a child image is on screen.
 */
package space.images.wallpaper.image_video

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment

import space.images.wallpaper.R
import space.images.wallpaper.models.image_video.Item
import space.images.wallpaper.utils.GlideUtils
import space.images.wallpaper.utils.Gsoner

import unnamed.TouchImageView

class ChildFragment : Fragment() {

    private var rootLayout: View? = null
    private var item: Item? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Parsing here ensures item is set before onStart dereferences it with !!; a missing
        // "param1" or a non-String value throws.
        item = Gsoner.gsonParser.fromJson(
            requireArguments().get("param1") as String,
            Item::class.java
        )
        rootLayout = inflater.inflate(R.layout.child_fragment, container, false)
        return rootLayout!!
    }


    override fun onStart() {
        super.onStart()

        // With null links nothing is added and childVisible is left as it was; it[0] needs at
        // least one link, so an empty list throws.
        item!!.links?.let {
            val touchImageView = TouchImageView(requireContext()).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            // A restart replaces the image view that the last start added.
            view!!.findViewById<RelativeLayout>(R.id.child_fragment_rl).removeAllViews()
            view!!.findViewById<RelativeLayout>(R.id.child_fragment_rl)
                .addView(touchImageView)

            GlideUtils.setImageFromNet(
                it[0].href,
                requireActivity().applicationContext,
                touchImageView
            )

            // Set only after the image view is in place, and reset in onStop, so it is true only
            // while a started child with links is shown.
            Gsoner.childVisible = true
        }

    }

    override fun onStop() {
        Gsoner.childVisible = false
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // State is deliberately not saved; the item is restored from the arguments.
    }

    companion object {
        fun newInstance(item: Item): ChildFragment {
            val fragment = ChildFragment()

            val args = Bundle()
            // The same Gson instance and "param1" key are read back in onCreateView.
            args.putString("param1", Gsoner.gsonParser.toJson(item))
            fragment.arguments = args

            return fragment
        }
    }


}

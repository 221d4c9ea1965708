/*
 * Fades a hidden view in from alpha 0 to 1 along a decelerating curve and returns the running
 * animator so the caller can stop it.
 */
package space.images.wallpaper.utils

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.os.Build
import android.view.View
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator

object AnimHelper {

    @SuppressLint("ObsoleteSdkInt")
    fun alphaAnimation(view: View, duration: Int, repeat: Boolean = false): ObjectAnimator? {
        // A view that is already visible is left alone, and null is returned.
        if (view.visibility == View.VISIBLE) return null
        view.visibility = View.VISIBLE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.elevation = 5F
        }
        val animate = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f)
        animate.duration = duration.toLong()
        animate.interpolator = DecelerateInterpolator()
        if (repeat) {
            // Repeats forever and reverses each time, so the view pulses between transparent and
            // opaque.
            animate.repeatCount = Animation.INFINITE
            animate.repeatMode = ObjectAnimator.REVERSE
        }
        animate.start()
        return animate
    }
}

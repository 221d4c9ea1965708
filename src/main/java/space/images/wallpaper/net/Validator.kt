package space.images.wallpaper.net

import android.os.SystemClock

object Validator {
    private const val interval = 1000L
    private var lastCall = -interval

    /**
     * True when called again within a second of the last call that passed.
     */
    fun tooFast(): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (now - lastCall < interval) return true
        lastCall = now
        return false
    }
}

/*
 * Plays video URLs either in a YouTube player or in ExoPlayer. play pulls the video ID out of an
 * embed URL and cues it, then switches layout color and fullscreen as playback starts and ends.
 * startPlayer builds a paused ExoPlayer, optionally seeked, and shows the URL in a WebView on a
 * playback error. The shared listener field links startPlayer to release, which detaches it, frees
 * the player and returns its position.
 */
package space.images.wallpaper.utils

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.youtube.player.YouTubePlayer
import com.norulab.exofullscreen.preparePlayer
import com.norulab.exofullscreen.setSource
import space.images.wallpaper.R

object PlayerUtils {
    /**
     * Set by the ExoPlayer listener on a state change and cleared by release.
     */
    var listener: Player.EventListener? = null

    fun play(
        url: String,
        youTubePlayer: YouTubePlayer,
        imageView: ImageView,
        layout: RelativeLayout
    ) {
        //Once you have YouTubePlayer instance, the video can be cued/loaded.
        //    You can pass in the ID of the video you want to play

        imageView.visibility = View.GONE

        // The ID runs from just after "bed/" to "?rel" or the end, so ".../embed/abc123?rel=0"
        // gives "abc123"; without "bed/", indexOf is -1 and cutting starts at index 3.
        val cutStart = url.indexOf("bed/") + "bed/".length
        val youTubeCode: String

        youTubeCode = if (url.contains("?rel")) {
            val cutEnd = url.indexOf("?rel")
            url.substring(cutStart, cutEnd)
        } else{
            url.substring(cutStart)
        }

        youTubePlayer.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CONTROL_SYSTEM_UI)
        // Cueing loads the video without starting it, so the user starts playback.
        youTubePlayer.cueVideo(youTubeCode)

        youTubePlayer.setPlayerStateChangeListener(
            object : YouTubePlayer.PlayerStateChangeListener {
                override fun onLoading() {}

                override fun onLoaded(p0: String?) {}

                override fun onAdStarted() {}

                override fun onVideoStarted() {
                    layout.setBackgroundColor(Color.BLACK)
                    youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL)
                    youTubePlayer.setFullscreen(true)
                }

                override fun onVideoEnded() {
                    youTubePlayer.setFullscreen(false)
                    val handler = Handler()
                    // The white background returns 500 ms after fullscreen is left.
                    handler.postDelayed({
                        layout.setBackgroundColor(Color.WHITE)
                    }, 500)
                }

                override fun onError(p0: YouTubePlayer.ErrorReason?) {}
            }
        )
    }

    fun startPlayer(
        context: Context,
        url: String,
        playerView: PlayerView,
        webViewRl: RelativeLayout,
        millis: Long
    ): SimpleExoPlayer {
        val player = SimpleExoPlayer.Builder(context).build()
        playerView.visibility = View.VISIBLE
        playerView.player = player
        val seek: Boolean
        // Zero means play from the start; any other value, such as one returned by release, is a
        // position in milliseconds to seek to.
        seek = millis != 0L

        player.preparePlayer(playerView)
        player.setSource(context, url)

        // The player stays paused after preparing, whether or not it seeks.
        player.playWhenReady = false
        if (seek) {
            player.playWhenReady = false
            player.seekTo(millis)
        }

        player.addListener(object : Player.EventListener {

            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                // Stored here rather than at addListener, so release detaches it only once a state
                // change has occurred.
                listener = this
            }

            override fun onPlayerError(error: ExoPlaybackException) {
                // On error the same URL opens in the WebView, with the progress bar shown for 1.5
                // seconds.
                webViewRl.findViewById<ProgressBar>(R.id.web_view_progress).visibility =
                    View.VISIBLE
                webViewRl.findViewById<WebView>(R.id.web_view).visibility = View.VISIBLE
                webViewRl.findViewById<WebView>(R.id.web_view).loadUrl(url)

                val handler = Handler()
                handler.postDelayed({
                    webViewRl.findViewById<ProgressBar>(R.id.web_view_progress).visibility =
                        View.GONE
                }, 1500)
            }

            override fun onLoadingChanged(isLoading: Boolean) {}

            override fun onPositionDiscontinuity(reason: Int) {}

            override fun onRepeatModeChanged(repeatMode: Int) {}

            override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}

            override fun onSeekProcessed() {}
        })

        return player
    }

    fun release(player: SimpleExoPlayer): Long {
        // Read before release while the player still has it, so it can be passed back to
        // startPlayer as millis.
        val position = player.currentPosition
        if (listener != null) {
            player.removeListener(listener!!)
            listener = null
        }
        player.release()

        return position
    }

}

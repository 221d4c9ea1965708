// Stand-in for the YouTube player fragment (AndroidX form), which no registry here serves: an empty
// fragment whose initialize reports success with a player that keeps what it is given.
package com.google.android.youtube.player

import androidx.fragment.app.Fragment

class YouTubePlayerSupportFragmentX : Fragment() {
    var player: Player? = null
        private set

    fun initialize(developerKey: String, listener: YouTubePlayer.OnInitializedListener) {
        val newPlayer = Player()
        player = newPlayer
        listener.onInitializationSuccess(newPlayer, newPlayer, false)
    }

    /** Keeps the cued video id and the state listener; style and fullscreen change nothing. */
    class Player : YouTubePlayer, YouTubePlayer.Provider {
        var cuedVideo: String? = null
        var stateListener: YouTubePlayer.PlayerStateChangeListener? = null

        override fun cueVideo(videoId: String) {
            cuedVideo = videoId
        }

        override fun setPlayerStateChangeListener(listener: YouTubePlayer.PlayerStateChangeListener?) {
            stateListener = listener
        }

        override fun setPlayerStyle(style: YouTubePlayer.PlayerStyle) {}

        override fun setFullscreen(fullscreen: Boolean) {}

        override fun setFullscreenControlFlags(flags: Int) {}
    }

    companion object {
        @JvmStatic
        fun newInstance() = YouTubePlayerSupportFragmentX()
    }
}

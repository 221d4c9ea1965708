// Stand-in for the YouTube Android Player API, which no registry here serves: the members the app
// calls. No video is fetched or played.
package com.google.android.youtube.player

interface YouTubePlayer {
    interface Provider

    interface OnInitializedListener {
        fun onInitializationSuccess(provider: Provider, youTubePlayer: YouTubePlayer, wasRestored: Boolean)
        fun onInitializationFailure(provider: Provider, youTubeInitializationResult: YouTubeInitializationResult)
    }

    interface PlayerStateChangeListener {
        fun onLoading()
        fun onLoaded(p0: String?)
        fun onAdStarted()
        fun onVideoStarted()
        fun onVideoEnded()
        fun onError(p0: ErrorReason?)
    }

    enum class ErrorReason { NETWORK_ERROR, NOT_PLAYABLE, UNKNOWN }

    enum class PlayerStyle { DEFAULT, MINIMAL, CHROMELESS }

    fun cueVideo(videoId: String)
    fun setPlayerStateChangeListener(listener: PlayerStateChangeListener?)
    fun setPlayerStyle(style: PlayerStyle)
    fun setFullscreen(fullscreen: Boolean)
    fun setFullscreenControlFlags(flags: Int)

    companion object {
        const val FULLSCREEN_FLAG_CONTROL_SYSTEM_UI = 2
    }
}

enum class YouTubeInitializationResult { SUCCESS, SERVICE_MISSING, INTERNAL_ERROR }

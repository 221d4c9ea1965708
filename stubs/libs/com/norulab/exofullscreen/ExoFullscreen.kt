// Stand-in for norulab's exofullscreen extensions, which no registry here serves: the two the app
// calls, handing on to ExoPlayer.
package com.norulab.exofullscreen

import android.content.Context
import android.net.Uri
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView

fun SimpleExoPlayer.preparePlayer(playerView: PlayerView) {
    playerView.player = this
}

fun SimpleExoPlayer.setSource(context: Context, url: String) {
    setMediaItem(MediaItem.fromUri(Uri.parse(url)))
    prepare()
}

package space.images.wallpaper.utils

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri

object SoundHelper {
    private val activePlayers = HashSet<MediaPlayer>()
    fun play(context: Context, mediaName: Uri): MediaPlayer? {
        // A missing or unsupported file gives no player, and then nothing plays.
        val s = MediaPlayer.create(context, mediaName) ?: return null
        // Each player is held in the set until completion releases and removes it. After that, the
        // returned instance must not be used.
        activePlayers.add(s)
        s.setOnCompletionListener {
            s.release()
            activePlayers.remove(s)
        }
        s.start()
        return s
    }
}

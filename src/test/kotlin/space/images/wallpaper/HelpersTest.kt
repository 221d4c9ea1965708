package space.images.wallpaper

import android.animation.ValueAnimator
import android.net.Uri
import android.os.Looper
import android.view.View
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import space.images.wallpaper.models.image_video.Apod
import space.images.wallpaper.models.image_video.EpicItem
import space.images.wallpaper.utils.AnimHelper
import space.images.wallpaper.utils.Comparator
import space.images.wallpaper.utils.SoundHelper
import space.images.wallpaper.utils.ZoomOutPageTransformer

/** The helpers the app keeps for callers it no longer has. */
class HelpersTest : AppTest() {
    @Test
    fun helpers() {
        val context = RuntimeEnvironment.getApplication()
        val sound = Uri.parse("android.resource://space.images.wallpaper/raw/click")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, sound), ShadowMediaPlayer.MediaInfo(100, 0))
        val player = SoundHelper.play(context, sound)!!
        assertTrue(player.isPlaying)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        assertNull(SoundHelper.play(context, Uri.parse("android.resource://space.images.wallpaper/raw/none")))

        val page = View(context)
        val transformer = ZoomOutPageTransformer()
        transformer.transformPage(page, 0f)
        assertEquals(1f, page.scaleX)
        assertEquals(1f, page.alpha)
        transformer.transformPage(page, -0.1f)
        assertEquals(0.9f, page.scaleY, 1e-6f)
        assertEquals(0.5f + 0.05f / 0.15f * 0.5f, page.alpha, 1e-6f)
        transformer.transformPage(page, 0.5f)
        assertEquals(0.85f, page.scaleX, 1e-6f)
        assertEquals(0.5f, page.alpha, 1e-6f)
        transformer.transformPage(page, 1.5f)
        assertEquals(0f, page.alpha)
        transformer.transformPage(page, 0f)
        transformer.transformPage(page, -1.5f)
        assertEquals(0f, page.alpha)

        page.visibility = View.GONE
        val animator = AnimHelper.alphaAnimation(page, 300, repeat = true)!!
        assertEquals(View.VISIBLE, page.visibility)
        assertEquals(ValueAnimator.INFINITE, shadowOf(animator).actualRepeatCount)
        assertEquals(ValueAnimator.REVERSE, animator.repeatMode)
        assertTrue(animator.isStarted)
        assertNull(AnimHelper.alphaAnimation(page, 300, repeat = true))
        animator.cancel()

        val epic = mutableListOf(EpicItem("2020-01-02"), EpicItem("2021-05-01"), EpicItem("2019-12-31"))
        Comparator.sortEpicDateDesc(epic)
        assertEquals(listOf("2021-05-01", "2020-01-02", "2019-12-31"), epic.map { it.date })

        val first = Apod("2020-01-01", "e", "image", "first", "u")
        val other = Apod("2020-01-02", "e", "image", "other", "u")
        val sameDay = first.copy(title = "same day")
        assertEquals(listOf(first, other), Comparator.removedApodDuplicates(mutableListOf(first, other, sameDay, first)))
    }
}

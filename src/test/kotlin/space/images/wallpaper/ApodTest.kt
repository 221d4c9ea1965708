package space.images.wallpaper

import android.os.Looper
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.widget.DatePicker
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.youtube.player.YouTubePlayerSupportFragmentX
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import space.images.wallpaper.image_video.ApodChildFragment
import space.images.wallpaper.image_video.ApodFragment
import space.images.wallpaper.image_video.ApodViewHolder2
import space.images.wallpaper.net.NetHelper
import unnamed.TouchImageView
import java.time.LocalDate

/** The APOD tab: list, date search, details with zoom, and videos. */
class ApodTest : AppTest() {
    private fun loaded(rows: Int = 40) = waitFor { apodList().adapter?.itemCount == rows + 1 }

    private fun category() = activity.supportFragmentManager.findFragmentByTag("f0")!!

    private fun details() = category().childFragmentManager.findFragmentById(R.id.fragment_contener) as ApodFragment?

    private fun alert(text: Int): Boolean = ShadowAlertDialog.getLatestAlertDialog()?.let {
        it.isShowing && shadowOf(it).message.startsWith(activity.getString(text))
    } ?: false

    private fun tapRow(i: Int): ApodFragment {
        apodList().tap(i)
        waitFor { details()?.view != null }
        return details()!!
    }

    /** 40 consecutive days ending today, newest first, picker row last; the second key fills in. */
    @Test
    fun apodListShowsLast40DaysWithSecondKey() {
        server.keyLimit = 30
        launch()
        loaded()
        val today = LocalDate.now()
        assertEquals((0L until 40).map { today.minusDays(it).toString() }, NetHelper.apods.map { it.date })
        val list = apodList()
        assertEquals(today.toString(),
            list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.date).text.toString())
        assertTrue(list.holder(40) is ApodViewHolder2)
    }

    /** When both keys run out, `limit_exceeded` shows and the list keeps what came. */
    @Test
    fun apodLimitExceededShowsAlertAndArrivedDays() {
        server.keyLimit = 10
        launch()
        loaded(20)
        waitFor { alert(R.string.limit_exceeded) }
        val dates = NetHelper.apods.map { it.date }
        assertEquals(dates.sortedDescending().distinct(), dates)
    }

    /** Months page without a search; a future date alerts `wrong_date`; a day of an earlier
     *  year is added and scrolled to, as is a listed day. On a phone's height, as the app starts. */
    @Test
    @Config(qualifiers = "w400dp-h760dp")
    fun apodByDate() {
        launch()
        loaded()
        val list = apodList()
        val picker = list.holder(40).itemView.findViewById<DatePicker>(R.id.date_picker)
        val previousMonth = picker.findViewById<View>(activity.resources.getIdentifier("prev", "id", "android"))
        repeat(21) { previousMonth.performClick() }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(41, list.adapter!!.itemCount)

        val year = LocalDate.now().year
        picker.updateDate(year + 1, 0, 5)
        waitFor { alert(R.string.wrong_date) }
        assertEquals(40, NetHelper.apods.size)

        val lm = list.layoutManager as LinearLayoutManager
        fun scrolledTo(i: Int) = waitFor { lm.findFirstVisibleItemPosition() <= i && lm.findLastVisibleItemPosition() >= i }
        list.scrollToPosition(0)
        picker.updateDate(year - 1, 2, 5)
        loaded(41)
        assertEquals("${year - 1}-03-05", NetHelper.apods[40].date)
        scrolledTo(40)

        val listed = LocalDate.now().minusDays(20)
        list.holder(41).itemView.findViewById<DatePicker>(R.id.date_picker)
            .updateDate(listed.year, listed.monthValue - 1, listed.dayOfMonth)
        scrolledTo(20)
        assertEquals(41, NetHelper.apods.size)
    }

    /** Details show title, date and linked HTML text; zoom opens, back closes zoom then details. */
    @Test
    fun apodDetailsZoomAndBack() {
        launch()
        loaded()
        val i = NetHelper.apods.indexOfFirst { it.media_type == "image" }
        val apod = NetHelper.apods[i]
        val fragment = tapRow(i)
        val view = fragment.requireView()
        assertEquals(apod.title, view.findViewById<TextView>(R.id.title).text.toString())
        assertEquals(apod.date, view.findViewById<TextView>(R.id.date).text.toString())
        val desc = view.findViewById<TextView>(R.id.desc).text as Spanned
        assertFalse(desc.contains('<'))
        val link = Regex("href=\"([^\"]+)\"").find(apod.explanation)!!.groupValues[1]
        assertTrue(desc.getSpans(0, desc.length, URLSpan::class.java).any { it.url == link })

        view.findViewById<View>(R.id.zoom).performClick()
        val zoom = { fragment.childFragmentManager.findFragmentById(R.id.child_fragment_container) as ApodChildFragment? }
        waitFor { zoom()?.view?.findViewById<RelativeLayout>(R.id.child_fragment_rl)?.getChildAt(0) is TouchImageView }

        activity.onBackPressedDispatcher.onBackPressed()
        waitFor { zoom() == null }
        assertTrue(details() === fragment)
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor { details() == null }
    }

    /** A video entry cues its YouTube id and hides image and zoom; after a restart one player has it again. */
    @Test
    fun apodVideoCuesYouTubeId() {
        launch()
        loaded()
        val i = NetHelper.apods.indexOfFirst { it.media_type == "video" }
        val url = NetHelper.apods[i].url
        val fragment = tapRow(i)
        controller.pause().stop().restart().resume()
        shadowOf(Looper.getMainLooper()).idle()
        val player = fragment.childFragmentManager.fragments.filterIsInstance<YouTubePlayerSupportFragmentX>().single()
        assertEquals(url.substringAfter("/embed/").substringBefore("?"), player.player!!.cuedVideo)
        assertNotNull(player.player!!.stateListener)
        assertEquals(View.GONE, fragment.requireView().findViewById<View>(R.id.image).visibility)
        assertEquals(View.GONE, fragment.requireView().findViewById<View>(R.id.zoom).visibility)
    }
}

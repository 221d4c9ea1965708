/*
 * Checks the list rules directly on Comparator, ListCreator, NetHelper and Validator, with items
 * built by one helper. The paging test shares one RecyclerView, one progress layout and one
 * EventBus subscriber across four cases, so the cases must run in the order written. Each case
 * first runs a newest chain and waits until that chain hides the progress view. Only then does the
 * case feed its own year pages.
 */
package space.images.wallpaper

import android.os.SystemClock
import android.view.View
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Calendar
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import space.images.wallpaper.bus.ZeroImages
import space.images.wallpaper.image_video.ImageCategoryAdapter
import space.images.wallpaper.models.image_video.Data
import space.images.wallpaper.models.image_video.Item
import space.images.wallpaper.models.image_video.Link
import space.images.wallpaper.net.NetHelper
import space.images.wallpaper.net.Validator
import space.images.wallpaper.utils.Comparator
import space.images.wallpaper.utils.ListCreator

/** The rules under the lists: filtering, year paging, assembling year pages, scroll throttling. */
class ListRulesTest : AppTest() {

    /**
     * Counts ZeroImages posts. It is registered on the default bus and never unregistered here.
     */
    class Zeros {
        var count = 0

        @Subscribe
        fun on(event: ZeroImages) {
            count++
        }
    }

    /**
     * The id fills both leading Data fields and names the single preview link. Items therefore
     * differ only by id unless a case sets desc, date, keywords or creator.
     */
    private fun item(id: String, desc: String = id, date: String = "2001-01-01T00:00:00Z",
                     keywords: List<String>? = listOf("Mars"), creator: String? = "NASA/JPL") =
        Item(listOf(Data(id, id, desc, date, "image", keywords, creator)), listOf(Link("http://x/$id.jpg", "preview", "image")))

    /** Duplicates, people/team, copyrighted and (without videos) WHATSUf entries are dropped; the first copy stays. */
    @Test
    fun removedDuplicatesFilters() {
        // A and B share only their description, since the other kept items repeat the default
        // date, keywords and creator. B is dropped as the later duplicate.
        val first = item("A", desc = "same")
        // A null keywords list or a null creator does not remove an item.
        val noKeywords = item("F", keywords = null, creator = "NASA")
        val noCreator = item("G", keywords = listOf("Saturn"), creator = null)
        // WHATSUf inside the id is enough to drop the item when the videos flag is off.
        val whatsUp = item("JPL-WHATSUf-01")
        val list = mutableListOf(first, item("B", desc = "same"), item("C", keywords = listOf("people")),
            item("D", keywords = listOf("Mars", "team")), item("E", creator = "Image COPYRIGHT Someone"),
            noKeywords, noCreator, whatsUp)
        assertEquals(listOf(first, noKeywords, noCreator), Comparator.removedDuplicates(list))
        // The true flag keeps the WHATSUf item at the end of the list. Every other rule applies as
        // before.
        assertEquals(listOf(first, noKeywords, noCreator, whatsUp), Comparator.removedDuplicates(list, true))
    }

    /** Ten years newest first, the ten before after a scroll, one year for previous year and newest. */
    @Test
    fun netYears() {
        // Years come from the live calendar. With y as the current year, the first list is the ten
        // strings y down to y-9.
        val y = Calendar.getInstance().get(Calendar.YEAR)
        assertEquals((y downTo y - 9).map { "$it" }, ListCreator.netYearsList(false, false))
        // The third argument shifts the window back ten years, to y-10 down to y-19.
        assertEquals((y - 10 downTo y - 19).map { "$it" }, ListCreator.netYearsList(false, false, true))
        // Either flag alone gives a single year: the second flag gives the year before, the first
        // gives the current year.
        assertEquals(listOf("${y - 1}"), ListCreator.netYearsList(false, true))
        assertEquals(listOf("$y"), ListCreator.netYearsList(true, false))
    }

    /**
     * Year pages show after the last one, append after a scroll, ZeroImages only for an empty whole list.
     * Each case starts after the app's newest chain, which resets the page counter without counting its pages.
     */
    @Test
    fun yearPagesToList() {
        val ctx = RuntimeEnvironment.getApplication()
        val rv = RecyclerView(ctx).apply { layoutManager = LinearLayoutManager(ctx) }
        val progress = RelativeLayout(ctx)
        val zeros = Zeros().also { EventBus.getDefault().register(it) }
        val years = listOf("2003", "2002", "2001")
        // Waits for the newest chain to hide the progress view, then shows it again. That lets the
        // case see whether its own pages hide it.
        fun freshChain(): MutableList<Item> {
            progress.visibility = View.VISIBLE
            NetHelper.imagesResponseByYears("", rv, progress, newest = true)
            waitFor { progress.visibility == View.GONE }
            progress.visibility = View.VISIBLE
            return mutableListOf()
        }
        fun page(all: MutableList<Item>, afterScroll: Boolean, vararg items: Item) =
            NetHelper.imagesToRecyclerView(all, items.toMutableList(), years, rv, progress, afterScroll)

        var all = freshChain()
        val old = rv.adapter
        // The first two of three year pages change nothing: the adapter and the visible progress
        // view stay.
        page(all, false, item("1"))
        page(all, false)
        assertSame(old, rv.adapter)
        assertEquals(View.VISIBLE, progress.visibility)
        val newer = item("2", date = "2003-05-01T00:00:00Z")
        // The third page completes the years. The 2003 item goes ahead of the 2001 item, a new
        // ImageCategoryAdapter shows both, and progress hides.
        page(all, false, newer)
        assertEquals(listOf(newer, item("1")), NetHelper.images)
        assertTrue(rv.adapter is ImageCategoryAdapter)
        assertNotSame(old, rv.adapter)
        assertEquals(2, rv.adapter!!.itemCount)
        assertEquals(View.GONE, progress.visibility)

        all = freshChain()
        val shown = rv.adapter
        val before = NetHelper.images.toList()
        // After a scroll, the one new item is appended to the images already shown, in the same
        // adapter.
        page(all, true, item("3"))
        page(all, true)
        page(all, true)
        assertEquals(before + item("3"), NetHelper.images)
        assertSame(shown, rv.adapter)
        assertEquals(before.size + 1, rv.adapter!!.itemCount)

        all = freshChain()
        val earlier = NetHelper.images.toList()
        // Three empty pages after a scroll leave the earlier list unchanged and post no
        // ZeroImages.
        repeat(3) { page(all, true) }
        assertTrue(earlier.isNotEmpty())
        assertEquals(earlier, NetHelper.images)
        assertEquals(0, zeros.count)

        all = freshChain()
        val kept = rv.adapter
        // Three empty pages without a scroll leave the whole list empty. One ZeroImages is posted,
        // the old adapter stays and progress hides.
        repeat(3) { page(all, false) }
        assertEquals(1, zeros.count)
        assertSame(kept, rv.adapter)
        assertEquals(View.GONE, progress.visibility)
    }

    /** A call within a second of the last passing one is too fast; a too-fast call does not restart the second. */
    @Test
    fun tooFast() {
        // Moves the clock a year of milliseconds past uptime. The first check then lies far from
        // any earlier passing call.
        val t = SystemClock.uptimeMillis() + 365L * 86_400_000
        SystemClock.setCurrentTimeMillis(t)
        assertFalse(Validator.tooFast())
        SystemClock.setCurrentTimeMillis(t + 999)
        // At t+999 the call is too fast. At t+1000 it passes, which shows the failed call at t+999
        // did not restart the second.
        assertTrue(Validator.tooFast())
        SystemClock.setCurrentTimeMillis(t + 1000)
        assertFalse(Validator.tooFast())
        SystemClock.setCurrentTimeMillis(t + 1500)
        // t+1500 is only 500 ms after the pass at t+1000.
        assertTrue(Validator.tooFast())
    }
}

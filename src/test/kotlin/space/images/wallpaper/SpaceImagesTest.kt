/*
 * Exercises the Space images tab through its UI: it switches the pager to the chooser, taps
 * category rows or types searches, then checks the lists, details, video and zoom screens.
 * Expected titles are those the server at server.url returns for each query. Lists are compared by
 * their sorted titles plus descending date order, not by row position. Relay stands in front of
 * that server for the cases that drop, refuse or hold requests; it redirects nasa.url while open
 * and restores it on close. Every assertion follows a waitFor or a looper idle, because answers
 * arrive on other threads.
 */
package space.images.wallpaper

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.exoplayer2.ui.PlayerView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.util.Calendar
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import space.images.wallpaper.image_video.CategoryFragment
import space.images.wallpaper.image_video.ChildFragment
import space.images.wallpaper.image_video.ImageFragment
import space.images.wallpaper.image_video.ImageViewHolder
import space.images.wallpaper.menu.MenuHelper
import space.images.wallpaper.net.NetHelper
import space.images.wallpaper.utils.ListCreator
import unnamed.TouchImageView
import java.util.concurrent.TimeUnit

/** The "Space images" tab: categories, their image lists, search, videos, details and image size. */
class SpaceImagesTest : AppTest() {
    /**
     * Mars titles shown before any scroll. Tests use them whole or minus the title the previous
     * year brings.
     */
    private val marsTen = listOf("Rover Selfie at a Ridge", "Martian Dust Devil", "Layered Rocks",
        "Jezero Crater Delta", "Blue Sunset on Mars", "Polar Ice Cap", "Olympus Mons")
    /**
     * Titles the Newest list shows, expected even when page=0 is refused.
     */
    private val newest = listOf("Spiral Galaxy M81", "Earth's Oceans from Orbit", "Jupiter's Great Red Spot",
        "Saturn's Hexagon", "Rover Selfie at a Ridge", "Venus Through Clouds", "An Exoplanet's Sky")

    /** Sits between the app and the stand-in: drops requests whose query matches [drop], answers those matching
     *  [refuse] with a server error, holds those naming a gated word and counts their answers. */
    private class Relay : AutoCloseable {
        // A dropped request gets no status line at all, only a closed exchange.
        var drop: Regex? = null
        var refuse: Regex? = null
        // Maps a query word to a latch. A request containing that word blocks its handler thread
        // until the latch counts down.
        val gates = ConcurrentHashMap<String, CountDownLatch>()
        // Per gated word, how many requests were forwarded and answered.
        val answered = ConcurrentHashMap<String, Int>()
        // Port 0 lets the system choose a free port, which is read back through http.address.
        private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Each held request occupies a thread, so a pool keeps other requests flowing while
            // one waits.
            executor = Executors.newCachedThreadPool()
            createContext("/") { ex ->
                val query = ex.requestURI.rawQuery.orEmpty()
                // Matches on the raw, still encoded query and takes the first gate key it finds.
                val word = gates.keys.firstOrNull { query.contains(it) }
                word?.let { gates.getValue(it).await() }
                // Refusal is checked before dropping and answers 500 with length -1, which sends
                // no body.
                if (refuse?.containsMatchIn(query) == true) ex.sendResponseHeaders(500, -1)
                else if (drop?.containsMatchIn(query) != true) {
                    // Forwards the same path and query to server.url and reads the whole answer
                    // before relaying it.
                    val body = URL(server.url.trimEnd('/') + ex.requestURI).readBytes()
                    ex.sendResponseHeaders(200, body.size.toLong())
                    ex.responseBody.write(body)
                    // Counts the answer only after its body is written, so a count seen by the
                    // test means the answer has been sent.
                    word?.let { answered.merge(it, 1, Int::plus) }
                }
                // Ends the exchange on every branch, including a dropped request.
                ex.close()
            }
            start()
        }

        init {
            // Points nasa.url at the relay's chosen port.
            System.setProperty("nasa.url", "http://127.0.0.1:${http.address.port}/")
        }

        override fun close() {
            // Stops at once without waiting for open exchanges, then points nasa.url back at
            // server.url.
            http.stop(0)
            System.setProperty("nasa.url", server.url)
        }
    }

    private fun chooser(): ChooserFragment {
        // ViewPager2's FragmentStateAdapter tags fragments with f plus the item id, so page 1 is
        // found as f1 once its view exists.
        activity.findViewById<ViewPager2>(R.id.viewPager).currentItem = 1
        waitFor { activity.supportFragmentManager.findFragmentByTag("f1")?.view != null }
        return activity.supportFragmentManager.findFragmentByTag("f1") as ChooserFragment
    }

    private fun Fragment.list(): RecyclerView = requireView().findViewById(R.id.recyclerview)

    private fun open(title: String, loaded: Boolean = true): CategoryFragment {
        val chooser = chooser()
        // The search row takes position 2, so titles from index 2 on sit one row lower. Title
        // index 2 is tapped at row 3; index 1 is tapped at row 1.
        val i = ListCreator.planetsList2(activity).indexOf(title).let { if (it >= 2) it + 1 else it }
        chooser.list().tap(i)
        // With loaded false only the category view is awaited, so a test can leave before any
        // answer arrives.
        waitFor { chooser.categoryFragment?.view != null && (!loaded || chooser.categoryFragment!!.list().adapter != null) }
        return chooser.categoryFragment!!
    }

    /** Lets the main looper take the answers that have come in. */
    private fun settle() = repeat(50) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }

    /** Titles and dates of every row, as the list's adapter binds them. */
    private fun rows(list: RecyclerView): List<Pair<String, String>> {
        // Creates and binds a holder for every position instead of reading child views, so
        // off-screen rows are included.
        val adapter = list.adapter!!
        return (0 until adapter.itemCount).map {
            val h = adapter.createViewHolder(list, adapter.getItemViewType(it)) as ImageViewHolder
            adapter.bindViewHolder(h, it)
            h.title.text.toString() to h.date.text.toString()
        }
    }

    private fun assertNewestFirst(list: RecyclerView, titles: List<String>) {
        val rows = rows(list)
        // Titles are compared sorted, so their order does not matter but a repeated title still
        // counts twice.
        assertEquals(titles.sorted(), rows.map { it.first }.sorted())
        // The date texts, compared as strings, must already run from greatest to least.
        assertEquals(rows.map { it.second }.sortedDescending(), rows.map { it.second })
    }

    /** Tab 1 lists the 14 categories, the search row at position 2. */
    @Test
    fun categories() {
        launch()
        val list = chooser().list()
        val titles = ListCreator.planetsList2(activity)
        // Fourteen categories plus the search row make 15 adapter rows.
        assertEquals(14, titles.size)
        assertEquals(15, list.adapter!!.itemCount)
        for (i in 0 until 15) {
            val h = list.holder(i)
            if (i == 2) {
                assertTrue(h is ChoosingHolder2)
                continue
            }
            // Rows before the search row map straight to titles; later rows map one index back, so
            // row 3 shows title 2.
            assertEquals(titles[if (i < 2) i else i - 1], (h as ChoosingHolder).title.text)
            // Every category row must load its picture.
            waitFor { h.image.drawable != null }
        }
    }

    /** Mars, a keyword category, drops duplicates, people, team, copyrighted and WHATSUf; scrolling appends older years. */
    @Test
    fun categoryImages() {
        launch()
        val list = open("Mars").list()
        assertNewestFirst(list, marsTen)
        // Scrolling to the last row asks for older years. The wait ends once rows beyond the first
        // load appear.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        waitFor { list.adapter!!.itemCount > marsTen.size }
        // Twelve titles in all after the older years are appended, still newest first.
        assertNewestFirst(list, marsTen + listOf("Gale Crater Mosaic", "Valles Marineris", "Phobos Transit",
            "Gullies on a Slope", "Mars from Orbit"))
    }

    /** Sun searches by keyword (no "Blue Sunset"), Galaxies by the word "galaxy". */
    @Test
    fun categoryQueries() {
        launch()
        assertNewestFirst(open("Sun").list(), listOf("A Flare on the Sun", "Sunspots Up Close", "The Sun in Ultraviolet"))
        // Back leaves the Sun list so the chooser can open Galaxies.
        activity.onBackPressedDispatcher.onBackPressed()
        assertNewestFirst(open("Galaxies").list(), listOf("Spiral Galaxy M81", "The Galactic Center", "Colliding Galaxies"))
    }

    /** Newest and Previous year merge the JPL pages of one year, newest first. */
    @Test
    fun newestAndPreviousYear() {
        launch()
        assertNewestFirst(open("Newest").list(), newest)
        activity.onBackPressedDispatcher.onBackPressed()
        assertNewestFirst(open("Previous year").list(), listOf("Mercury's Cratered Face", "Neptune's Dark Spot",
            "Martian Dust Devil", "A Flare on the Sun", "Uranus in Infrared"))
    }

    /** A year whose request fails, or a page the server refuses, leaves out only what it would bring. */
    @Test
    fun failedRequests() = Relay().use { relay ->
        launch()
        // The \b after the year keeps the pattern off longer numbers. Dropping the previous year's
        // request costs Mars only Martian Dust Devil.
        relay.drop = Regex("year_start=${Calendar.getInstance().get(Calendar.YEAR) - 1}\\b")
        assertNewestFirst(open("Mars").list(), marsTen - "Martian Dust Devil")
        activity.onBackPressedDispatcher.onBackPressed()
        // Newest must still show all its titles while every page=0 request is refused.
        relay.refuse = Regex("page=0\\b")
        assertNewestFirst(open("Newest").list(), newest)
    }

    /** Answers for a category left while loading neither count towards the next list nor replace favourites. */
    @Test
    fun categoryLeftWhileLoading() = Relay().use { relay ->
        launch()
        // Holds every request whose query contains Mars or Jupiter.
        val mars = CountDownLatch(1).also { relay.gates["Mars"] = it }
        val jupiter = CountDownLatch(1).also { relay.gates["Jupiter"] = it }
        open("Mars", loaded = false)
        // Leaves Mars before any of its answers can arrive.
        activity.onBackPressedDispatcher.onBackPressed()
        val list = open("Jupiter", loaded = false).list()
        mars.countDown()
        // The ten Mars answers are released after Jupiter opened, and settle lets the app handle
        // them before Jupiter's answers arrive.
        waitFor { relay.answered["Mars"] == 10 }
        settle()
        jupiter.countDown()
        waitFor { list.adapter != null }
        // Only Jupiter titles show, so the late Mars answers did not join this list.
        assertNewestFirst(list, listOf("Jupiter's Great Red Spot", "Jupiter's Poles", "Io and Jupiter"))

        activity.onBackPressedDispatcher.onBackPressed()
        // Favourites need an item to open; it is taken from the Jupiter list just shown.
        MenuHelper.favoritedItems.add(NetHelper.images[0])
        val again = CountDownLatch(1).also { relay.gates["Mars"] = it }
        open("Mars", loaded = false)
        activity.onBackPressedDispatcher.onBackPressed()
        // Favourites open while the second Mars load is still held.
        activity.onOptionsItemSelected(RoboMenuItem(R.id.space_favorities))
        shadowOf(Looper.getMainLooper()).idle()
        again.countDown()
        // Twenty counts both Mars loads, ten answers each.
        waitFor { relay.answered["Mars"] == 20 }
        settle()
        // The late Mars answers leave NetHelper.images as the same instance as the favourites
        // list.
        assertSame(MenuHelper.favoritedItems, NetHelper.images)
    }

    /** Text + Enter searches it with q; a single character is ignored. */
    @Test
    fun search() {
        launch()
        val chooser = chooser()
        val edit = (chooser.list().holder(2) as ChoosingHolder2).edit
        // One character followed by Enter opens no category.
        edit.setText("s\n")
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(chooser.categoryFragment)
        edit.setText("saturn\n")
        // Waits through the view to its adapter, since the category fragment exists before its
        // list loads.
        waitFor { chooser.categoryFragment?.view?.let { chooser.categoryFragment!!.list().adapter } != null }
        assertNewestFirst(chooser.categoryFragment!!.list(), listOf("Saturn's Hexagon", "Ringed Planet", "Titan's Haze"))
        // A search that runs clears the field.
        assertEquals("", edit.text.toString())
    }

    /** A search without results shows no_results and closes its list; back then leaves. */
    @Test
    fun noResults() {
        launch()
        val chooser = chooser()
        (chooser.list().holder(2) as ChoosingHolder2).edit.setText("quasar\n")
        // quasar brings no_results and the child fragments close, so the next back finishes the
        // activity.
        waitFor { snackbar() == activity.getString(R.string.no_results) }
        waitFor { chooser.childFragmentManager.fragments.isEmpty() }
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /** Back from a favourites list restores the open category, which back closes before leaving. */
    @Test
    fun restoredCategoryClosesOnBack() {
        launch()
        open("Mars")
        // Favourites need at least one item to open, taken from Mars.
        MenuHelper.favoritedItems.add(NetHelper.images[0])
        activity.onOptionsItemSelected(RoboMenuItem(R.id.space_favorities))
        shadowOf(Looper.getMainLooper()).idle()
        activity.onBackPressedDispatcher.onBackPressed()
        val restored = chooser()
        // Back from favourites restores the chooser with its category in fragment_contener.
        waitFor { restored.childFragmentManager.findFragmentById(R.id.fragment_contener)?.view != null }
        activity.onBackPressedDispatcher.onBackPressed()
        // The first back closes that category without finishing the activity; the second back
        // finishes it.
        waitFor { restored.childFragmentManager.findFragmentById(R.id.fragment_contener) == null }
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /** Videos list (WHATSUf kept); a video plays in ExoPlayer and falls back to the WebView on error. */
    @Test
    fun videos() {
        launch()
        val category = open("Videos")
        val list = category.list()
        assertNewestFirst(list, listOf("What's Up: Skywatching Tips", "Helicopter Flight on Mars",
            "Juno Flies by Ganymede", "Seven Minutes of Terror"))
        // Opens the second video row.
        list.tap(1)
        waitFor { category.descriptionFragment?.view != null }
        val view = category.descriptionFragment!!.requireView()
        val player = view.findViewById<PlayerView>(R.id.video_view)
        // The player view shows first, with a player attached.
        assertEquals(View.VISIBLE, player.visibility)
        assertNotNull(player.player)
        val web = view.findViewById<WebView>(R.id.web_view)
        // Each poll idles 100 ms of fake time, so the player's failure reaches the UI and the
        // WebView becomes visible.
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS); web.visibility == View.VISIBLE }
        // The WebView loads the ~mobile.mp4 file.
        assertTrue(shadowOf(web).lastLoadedUrl.endsWith("~mobile.mp4"))
    }

    /** Details, save, zoom, and back closing zoom then details. */
    @Test
    fun imageDetails() {
        launch()
        val category = open("Mars")
        // Title and date of row 0 as bound, to compare against the details screen.
        val (title, date) = rows(category.list())[0]
        category.list().tap(0)
        waitFor { category.descriptionFragment?.view != null }
        val details = category.descriptionFragment as ImageFragment
        val view = details.requireView()
        assertEquals("Rover Selfie at a Ridge", title)
        assertEquals(title, view.findViewById<TextView>(R.id.title).text)
        assertEquals(date, view.findViewById<TextView>(R.id.date).text)
        assertEquals("The rover pauses on a ridge on Mars.", view.findViewById<TextView>(R.id.desc).text.toString())
        waitFor { view.findViewById<ImageView>(R.id.image).drawable != null }
        // hint2 appears on the details screen.
        snackbar(R.string.hint2)
        // Storage permission is granted before saving.
        shadowOf(activity.application).grantPermissions(WRITE_EXTERNAL_STORAGE)
        details.onOptionsItemSelected(RoboMenuItem(R.id.save))
        snackbar(R.string.saved)
        // The image is saved under Pictures/Space Images with the item id as the file name.
        assertEquals(listOf("Pictures/Space Images/PIA25001.jpg"), savedImages())
        view.findViewById<View>(R.id.zoom).performClick()
        waitFor { details.childFragment?.view != null }
        val zoom = details.childFragment as ChildFragment
        val zoomed = zoom.requireView().findViewById<RelativeLayout>(R.id.child_fragment_rl)
        // Zoom places a TouchImageView as the layout's first child.
        assertTrue(zoomed.getChildAt(0) is TouchImageView)
        // A stop and restart must not add a second view to the zoom layout.
        controller.pause().stop().restart().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, zoomed.childCount)
        // Back closes zoom first and keeps details; the next back closes details and clears
        // descriptionFragment.
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor { !zoom.isAdded }
        assertTrue(details.isAdded)
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor { !details.isAdded }
        assertNull(category.descriptionFragment)
    }

    /** Show and hide images switch the rows between full and minimized pictures. */
    @Test
    fun showAndHideImages() {
        launch()
        val list = open("Mars").list()
        // Minimized means row 0 shows the small picture and hides the full one.
        fun minimized(): Boolean {
            val h = list.holder(0) as ImageViewHolder
            return h.minimizedImage.visibility == View.VISIBLE && h.image.visibility == View.GONE
        }
        // Rebuilds the options menu, then reports whether show_images and hide_images are present.
        fun menu(): Pair<Boolean, Boolean> {
            activity.invalidateOptionsMenu()
            shadowOf(Looper.getMainLooper()).idle()
            val menu = shadowOf(activity).optionsMenu
            return (menu.findItem(R.id.show_images) != null) to (menu.findItem(R.id.hide_images) != null)
        }
        assertFalse(minimized())
        // Full pictures offer only hide; after hiding only show; after showing, hide again.
        assertEquals(false to true, menu())
        activity.onOptionsItemSelected(RoboMenuItem(R.id.hide_images))
        waitFor { minimized() }
        assertEquals(true to false, menu())
        activity.onOptionsItemSelected(RoboMenuItem(R.id.show_images))
        waitFor { !minimized() }
        assertEquals(false to true, menu())
    }
}

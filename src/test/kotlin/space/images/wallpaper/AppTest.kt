package space.images.wallpaper

import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import space.images.wallpaper.billing.BillingHelper
import space.images.wallpaper.image_video.FragmentHelper
import space.images.wallpaper.menu.MenuHelper
import space.images.wallpaper.net.Validator
import space.images.wallpaper.rating.RateHelper
import space.images.wallpaper.utils.Gsoner
import stubs.nasa.NasaServer

/**
 * Starts the app as its users do, against the stand-in NASA server, with the app's process-wide
 * state as on a fresh install.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    @Before
    fun freshProcess() {
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        // Material's snackbar queue would wait for the last test's snackbar, whose timeout went with its looper.
        Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager")
            .apply { isAccessible = true }.set(null, null)
        // Robolectric's clock starts anew in each test, a device's never goes back.
        Validator::class.java.getDeclaredField("lastCall").apply { isAccessible = true }.set(Validator, -1000L)
        MenuHelper.favoritedItems = ArrayList()
        MenuHelper.favoritedApods = ArrayList()
        MenuHelper.imagesShowed = true
        BillingHelper.adsRemoved = false
        BillingHelper.billingClient = null
        FragmentHelper.visited = false
        RateHelper.rated = false
        RateHelper.firstRunMilis = 0
        Gsoner.childVisible = false
        // Glide would keep the first test's cache folder, which FileProvider doesn't serve later.
        Glide.tearDown()
        server.keyLimit = 0
    }

    @After
    fun close() {
        if (::controller.isInitialized) controller.pause().stop().destroy()
    }

    fun launch(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return activity
    }

    /** Runs the main looper, where the app's network callbacks arrive, until the condition holds. */
    fun waitFor(condition: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /** Row i of the list, scrolled to and laid out. */
    fun RecyclerView.holder(i: Int): RecyclerView.ViewHolder {
        scrollToPosition(i)
        waitFor { findViewHolderForAdapterPosition(i) != null }
        return findViewHolderForAdapterPosition(i)!!
    }

    fun RecyclerView.tap(i: Int) = holder(i).itemView.findViewById<View>(R.id.item_rl).performClick()

    fun snackbar(): String? =
        activity.window.decorView.findViewById<TextView>(R.id.snackbar_text)?.text?.toString()

    private fun texts(v: View): List<String> = when {
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v.id == R.id.snackbar_text -> listOf((v as TextView).text.toString())
        else -> emptyList()
    }

    /** Waits for the snackbar with that text, as one shown before it leaves, then lets it time out. */
    fun snackbar(id: Int) {
        waitFor {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            activity.getString(id) in texts(activity.window.decorView)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    }

    /** Pictures in the media store, as "<relative path>/<name>". */
    fun savedImages(): List<String> = activity.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        arrayOf(MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)!!
        .use { c -> List(c.count) { c.moveToNext(); c.getString(0).trimEnd('/') + "/" + c.getString(1) } }

    /** The list of the CategoryFragment shown on the APOD tab. */
    fun apodList(): RecyclerView =
        activity.supportFragmentManager.findFragmentByTag("f0")!!.requireView().findViewById(R.id.recyclerview)

    companion object {
        val server: NasaServer by lazy {
            NasaServer().start().also { System.setProperty("nasa.url", it.url) }
        }
    }
}

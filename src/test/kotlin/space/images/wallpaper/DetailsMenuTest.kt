package space.images.wallpaper

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.AlertDialog
import android.app.WallpaperManager
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import space.images.wallpaper.image_video.CategoryFragment
import space.images.wallpaper.menu.MenuHelper
import space.images.wallpaper.net.NetHelper
import space.images.wallpaper.rating.RateHelper

/** The details menu, favourites and the rate prompt on leaving details. */
class DetailsMenuTest : AppTest() {
    private fun apodTab() = activity.supportFragmentManager.findFragmentByTag("f0") as CategoryFragment

    /** Taps the first row of that media type in the category's list and returns its details. */
    private fun open(category: CategoryFragment, mediaType: String): Fragment {
        val list = category.requireView().findViewById<RecyclerView>(R.id.recyclerview)
        waitFor { list.adapter != null }
        val i = NetHelper.apods.indexOfFirst { it.media_type == mediaType }
        list.tap(i)
        waitFor { category.descriptionFragment?.isResumed == true }
        return category.descriptionFragment!!
    }

    private fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun sent(): Intent {
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun detailsMenu() {
        launch()
        val details = open(apodTab(), "image")
        val apod = NetHelper.apods.first { it.media_type == "image" }
        waitFor { details.requireView().findViewById<View>(R.id.image).width > 0 }
        details.onOptionsItemSelected(RoboMenuItem(R.id.wallpaper))
        assertNotNull(shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM))
        snackbar(R.string.set)

        details.onOptionsItemSelected(RoboMenuItem(R.id.save))
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(WRITE_EXTERNAL_STORAGE, request.requestedPermissions.single())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<String>(), savedImages())
        shadowOf(activity).clearNextStartedActivities()
        shadowOf(activity.application).grantPermissions(WRITE_EXTERNAL_STORAGE)
        details.onOptionsItemSelected(RoboMenuItem(R.id.save))
        snackbar(R.string.saved)
        assertEquals(listOf("Pictures/Space Images/" + apod.url.substringAfterLast('/')), savedImages())

        details.onOptionsItemSelected(RoboMenuItem(R.id.share))
        val send = sent()
        assertEquals("image/*", send.type)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://space.images.wallpaper.provider", "${uri.scheme}://${uri.authority}")

        back()
        open(apodTab(), "video").onOptionsItemSelected(RoboMenuItem(R.id.share))
        val video = NetHelper.apods.first { it.media_type == "video" }
        val text = sent()
        assertEquals("text/plain", text.type)
        assertEquals("${video.title}\n${video.url}", text.getStringExtra(Intent.EXTRA_TEXT))
    }

    /** On a denser screen than Robolectric's default, where sp and pixels differ. */
    @Test
    @Config(qualifiers = "xhdpi")
    fun favourites() {
        launch()
        activity.onOptionsItemSelected(RoboMenuItem(R.id.space_favorities))
        snackbar(R.string.no_favorities)
        assertNull(activity.supportFragmentManager.findFragmentById(R.id.favoritiesContainer))

        open(apodTab(), "image").onOptionsItemSelected(RoboMenuItem(R.id.favorities))
        waitFor { snackbar() == activity.getString(R.string.added) }
        assertEquals(activity.resources.getDimension(R.dimen._16sdp),
            activity.window.decorView.findViewById<TextView>(R.id.snackbar_text).textSize)
        val apod = NetHelper.apods.first { it.media_type == "image" }
        back()
        activity.onOptionsItemSelected(RoboMenuItem(R.id.apod_favorities))
        shadowOf(Looper.getMainLooper()).idle()
        val pager = activity.findViewById<ViewPager2>(R.id.viewPager)
        assertNull(pager.adapter)
        val favs = activity.supportFragmentManager.findFragmentById(R.id.favoritiesContainer) as CategoryFragment
        val details = open(favs, "image")
        val list = favs.requireView().findViewById<RecyclerView>(R.id.recyclerview)
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals(apod.title, list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.title).text)
        details.onOptionsItemSelected(RoboMenuItem(R.id.remove_fav))
        assertTrue(MenuHelper.favoritedApods.isEmpty())

        back()
        assertFalse(shadowOf(activity).optionsMenu.findItem(R.id.apod_favorities).isEnabled)
        back()
        assertNull(activity.supportFragmentManager.findFragmentById(R.id.favoritiesContainer))
        assertTrue(shadowOf(activity).optionsMenu.findItem(R.id.apod_favorities).isEnabled)
        assertNotNull(pager.adapter)
        assertEquals("APOD", activity.findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)!!.text)
        activity.onOptionsItemSelected(RoboMenuItem(R.id.apod_favorities))
        snackbar(R.string.no_favorities)
        assertNull(activity.supportFragmentManager.findFragmentById(R.id.favoritiesContainer))
    }

    /** Leaves APOD details with the first run that many days ago; returns the dialog it brought. */
    private fun leaveDetails(days: Long): AlertDialog? {
        val shown = ShadowAlertDialog.getShownDialogs().size
        open(apodTab(), "image")
        RateHelper.firstRunMilis = System.currentTimeMillis() - days * 86_400_000
        back()
        return if (ShadowAlertDialog.getShownDialogs().size == shown) null else ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun answer(dialog: AlertDialog?, message: Int, button: Int): AlertDialog? {
        assertEquals(activity.getString(message), shadowOf(dialog).message)
        dialog!!.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun ratePrompt() {
        launch()
        assertNull(leaveDetails(1))
        val stars = answer(leaveDetails(3), R.string.are_you_satisfied, AlertDialog.BUTTON_POSITIVE)
        answer(stars, R.string.give_5_stars, AlertDialog.BUTTON_POSITIVE)
        val market = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, market.action)
        assertEquals("market://details?id=space.images.wallpaper", market.dataString)
        assertNull(leaveDetails(3))

        RateHelper.rated = false
        val mail = answer(leaveDetails(3), R.string.are_you_satisfied, AlertDialog.BUTTON_NEGATIVE)
        answer(mail, R.string.send_email_using, AlertDialog.BUTTON_POSITIVE)
        val send = sent()
        assertEquals(Intent.ACTION_SENDTO, send.action)
        assertEquals("mailto:", send.dataString)

        RateHelper.rated = false
        shadowOf(activity.application).checkActivities(true)
        val noStore = answer(leaveDetails(3), R.string.are_you_satisfied, AlertDialog.BUTTON_POSITIVE)
        answer(noStore, R.string.give_5_stars, AlertDialog.BUTTON_POSITIVE)
        assertTrue(RateHelper.rated)
    }
}

/*
 * Launches MainActivity through the shared test base and checks start-up, buying ad removal,
 * restoring saved state after a new process, and the offline dialog. Fake time moves only when the
 * main looper is idled, so delayed hints appear only when a test idles long enough. Billing is
 * driven by calling BillingHelper.onPurchasesUpdated directly with purchases built from JSON.
 */
package space.images.wallpaper

import android.app.AlertDialog
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.android.gms.ads.AdView
import com.google.android.material.tabs.TabLayout
import com.google.android.ump.ConsentInformation
import com.google.android.ump.UserMessagingPlatform
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkInfo
import space.images.wallpaper.billing.BillingHelper
import space.images.wallpaper.image_video.FragmentHelper
import space.images.wallpaper.menu.MenuHelper
import space.images.wallpaper.models.image_video.Apod
import space.images.wallpaper.models.image_video.Data
import space.images.wallpaper.models.image_video.Item
import space.images.wallpaper.models.image_video.Link
import space.images.wallpaper.rating.RateHelper

/** The main screen: start, remove ads, saved state and offline. */
class MainActivityTest : AppTest() {
    /**
     * Runs the main-looper tasks that fall due within the given seconds of fake time.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun adView() = activity.findViewById<AdView>(R.id.adView)

    /**
     * Item ids of the options menu in menu order.
     */
    private fun menuIds() = shadowOf(activity).optionsMenu.let { m -> (0 until m.size()).map { m.getItem(it).itemId } }

    @Test
    fun start() {
        val consent = UserMessagingPlatform.getConsentInformation(RuntimeEnvironment.getApplication())
        // The status setter is private, so reflection sets the shared ConsentInformation back to
        // UNKNOWN. The NOT_REQUIRED check after launch then shows that launch requested consent
        // info.
        ConsentInformation::class.java.getDeclaredField("consentStatus").apply { isAccessible = true }.setInt(consent, 0)
        launch()
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("APOD", "Space images"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        // A kept AdRequest means launch loaded the banner.
        assertNotNull(adView().request)
        assertEquals(ConsentInformation.ConsentStatus.NOT_REQUIRED, consent.consentStatus)
        assertEquals(listOf(R.id.space_favorities, R.id.apod_favorities, R.id.hide_images, R.id.remove_ads), menuIds())
        // No hint appears at one second, and hint2 appears at two.
        idle(1)
        assertNull(snackbar())
        idle(1)
        assertEquals(activity.getString(R.string.hint2), snackbar())
    }

    /**
     * Builds a purchase with an empty signature. Only the product id and the state vary.
     */
    private fun purchase(sku: String, state: Int) =
        Purchase("""{"productId":"$sku","purchaseState":$state,"purchaseToken":"t"}""", "")

    private fun deliver(code: Int, vararg purchases: Purchase) =
        BillingHelper.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(code).build(), purchases.toMutableList())

    @Test
    fun removeAds() {
        launch()
        idle(1)
        // Choosing remove_ads must not start another activity.
        activity.onOptionsItemSelected(RoboMenuItem(R.id.remove_ads))
        idle(1)
        assertNull(shadowOf(activity).nextStartedActivity)
        // None of these removes ads: remove_ads in state 4 or another product in state 0 under OK,
        // or remove_ads under USER_CANCELED.
        deliver(BillingResponseCode.OK, purchase("remove_ads", 4), purchase("other", 0))
        deliver(BillingResponseCode.USER_CANCELED, purchase("remove_ads", 0))
        assertFalse(BillingHelper.adsRemoved)
        assertEquals(View.VISIBLE, adView().visibility)

        // An OK update with remove_ads in state 0 removes ads, hides the banner, drops the menu
        // entry and stores adsRemoved in spaceprefs.
        deliver(BillingResponseCode.OK, purchase("remove_ads", 0))
        assertTrue(BillingHelper.adsRemoved)
        assertEquals(View.GONE, adView().visibility)
        assertFalse(R.id.remove_ads in menuIds())
        assertTrue(activity.getSharedPreferences("spaceprefs", Context.MODE_PRIVATE).getBoolean("adsRemoved", false))
    }

    @Test
    fun savedState() {
        launch()
        val item = Item(listOf(Data("PIA1", "t", "d", "2020-01-01T00:00:00Z", "image", null, null)), listOf(Link("h", "preview", "image")))
        val apod = Apod("2020-01-01", "e", "image", "t", "u")
        // Every saved value is set here, so each must come back after the relaunch.
        MenuHelper.favoritedItems = arrayListOf(item)
        MenuHelper.favoritedApods = arrayListOf(apod)
        FragmentHelper.visited = true
        RateHelper.rated = true
        RateHelper.firstRunMilis = 12345L
        BillingHelper.adsRemoved = true
        // The activity is ended before freshProcess runs, so the next launch must restore every
        // value itself.
        controller.pause().stop().destroy()
        freshProcess()

        launch()
        assertEquals(listOf(item), MenuHelper.favoritedItems)
        assertEquals(listOf(apod), MenuHelper.favoritedApods)
        assertTrue(FragmentHelper.visited && RateHelper.rated && BillingHelper.adsRemoved)
        assertEquals(12345L, RateHelper.firstRunMilis)
        // The restored adsRemoved flag hides the banner at launch.
        assertEquals(View.GONE, adView().visibility)
        // With this state restored, no snackbar shows within three seconds. A first start showed
        // hint2 after two.
        idle(3)
        assertNull(snackbar())
    }

    @Test
    fun offline() {
        val connectivity = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
        // No network is active from before launch.
        connectivity.setActiveNetworkInfo(null)
        launch()
        // Gives work outside the main looper a second of real time before the looper runs what it
        // posted.
        Thread.sleep(1000)
        idle(1)
        // Offline, the APOD list never gets an adapter.
        assertNull(apodList().adapter)
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        // The offline alert carries the no_internet message and a retry button.
        assertEquals(activity.getString(R.string.no_internet), shadowOf(alert).message)
        val retry = alert.getButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals(activity.getString(R.string.retry), retry.text)

        // A connected WiFi network before the retry click lets the APOD list load.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        retry.performClick()
        waitFor { apodList().adapter != null }
    }
}

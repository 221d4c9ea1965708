/*
 * Hosts the main screen: a tab pager filled by TabAdapter, a banner ad, an options menu and a
 * favourites list laid over the pager. onCreate loads saved state through SharedPrefsHelper before
 * it builds the adapter, and onStop writes that state back, so the fields of the helper objects
 * are the state that screens share. Event bus subscriptions only run between onStart and onStop.
 * Through them, other code can hide the tab strip, finish billing or switch the image-size menu
 * group. Each menu rebuild reads the helper flags to decide which items to drop.
 */
package space.images.wallpaper

import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.material.tabs.TabLayoutMediator

import java.util.Arrays

import kotlinx.android.synthetic.main.activity_main.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import space.images.wallpaper.billing.BillingHelper
import space.images.wallpaper.bus.BillingEnd
import space.images.wallpaper.bus.Invalidate
import space.images.wallpaper.bus.MenuImagesSizeOptions
import space.images.wallpaper.bus.TabLayout
import space.images.wallpaper.image_video.CategoryFragment
import space.images.wallpaper.image_video.FragmentHelper
import space.images.wallpaper.menu.MenuHelper
import space.images.wallpaper.net.ConsentHelper
import space.images.wallpaper.rating.RateHelper
import space.images.wallpaper.utils.ListCreator

class MainActivity : AppCompatActivity() {
    /**
     * Kept so onBackPressed can hand the same adapter back to the pager after the favourites list
     * closes.
     */
    private lateinit var adapter: TabAdapter
    /**
     * Created in each onStart and cleared in onStop, so onStop relies on onStart having run first.
     */
    private lateinit var handler: Handler
    /**
     * Stays null until the first onCreateOptionsMenu, so any event that arrives earlier leaves the
     * menu unchanged through the safe calls.
     */
    private var mainMenu: Menu? = null

    override fun onStart() {
        super.onStart()

        // Registered here and unregistered in onStop, so the subscriber methods below only get
        // events while the activity is started.
        EventBus.getDefault().register(this)

        // With ads still shown, each start loads a fresh banner and sets up billing; once ads are
        // removed, the banner is only hidden.
        if(!BillingHelper.adsRemoved) {
            val adRequest: AdRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)

            BillingHelper.setupBillingClient(applicationContext)
        }else{
            adView.visibility = View.GONE
        }

        // The no-argument Handler binds to the calling thread's looper, which here is the main
        // thread.
        handler = Handler()

        // After 2000 ms the hint appears only if FragmentHelper.visited is still false; onStop
        // drops this callback, so no toast comes after leaving.
        handler.postDelayed({
            if (!FragmentHelper.visited) {
                MenuHelper.toast(applicationContext, R.string.hint2, main_rl, true)
            }
        }, 2000)

    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)

        // Saves favourites and flags on every stop, so changes made in this session survive the
        // process ending.
        SharedPrefsHelper.writePrefs(applicationContext)

        // A null token removes every pending callback and message, including the delayed hint.
        handler.removeCallbacksAndMessages(null)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)


        if(!BillingHelper.adsRemoved) {
            MobileAds.initialize(this) {}
        }

        // Registers the listed device id as a test device for all later ad requests.
        val request = RequestConfiguration.Builder().setTestDeviceIds(Arrays.asList("DB6403B9921437EED3C2483555BD1B38")).build()
        MobileAds.setRequestConfiguration(request)

        // Fills the helper objects from storage before the adapter and RateHelper use them.
        SharedPrefsHelper.readPrefs(applicationContext)


        adapter = TabAdapter(this)
        setAdapterWithTabs()


        RateHelper.setFirstRunMilis()


        ConsentHelper.requestConsentInfo(this)
    }



    /**
     * The menu is inflated fresh on each rebuild, and items are then removed to match the current
     * state.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        mainMenu = menu
        if(BillingHelper.adsRemoved){
            mainMenu?.removeItem(R.id.remove_ads)
        }
        // Only one of show and hide stays in the menu; the handlers below flip the flag and
        // rebuild the menu to swap them.
        if (MenuHelper.imagesShowed) {
            mainMenu?.removeItem(R.id.show_images)
        } else {
            mainMenu?.removeItem(R.id.hide_images)
        }
        // A rebuild while a favourites list is shown keeps the favourites group disabled.
        mainMenu?.setGroupEnabled(R.id.favorities, favoritesFragment == null)


        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Non-null while a favourites list covers the pager; it is set by showFragment and cleared in
     * onBackPressed.
     */
    private var favoritesFragment: CategoryFragment? = null
    override fun onOptionsItemSelected(itm: MenuItem): Boolean {
        when (itm.itemId) {
            R.id.space_favorities -> {
                // An empty list shows a toast instead of opening an empty favourites screen.
                if (MenuHelper.favoritedItems.size == 0) {
                    MenuHelper.toast(
                        applicationContext,
                        R.string.no_favorities,
                        main_rl,
                        true
                    )
                } else {
                    favoritesFragment = FragmentHelper.showFragment(
                        R.id.favoritiesContainer,
                        this,
                        mainMenu,
                        viewPager
                    )
                }
            }
            R.id.apod_favorities -> {
                if (MenuHelper.favoritedApods.size == 0) {
                    MenuHelper.toast(
                        applicationContext,
                        R.string.no_favorities,
                        main_rl,
                        true
                    )
                } else {
                    // Same container as the items list, with an extra true argument for the apod
                    // favourites.
                    favoritesFragment = FragmentHelper.showFragment(
                        R.id.favoritiesContainer,
                        this,
                        mainMenu,
                        viewPager,
                        true
                    )
                }
            }
            R.id.show_images -> {
                MenuHelper.imagesShowed = true
                // Subscribers redraw for the new flag first, then the menu is rebuilt to swap show
                // and hide.
                EventBus.getDefault().post(Invalidate())
                invalidateOptionsMenu()
            }
            R.id.hide_images -> {
                MenuHelper.imagesShowed = false
                EventBus.getDefault().post(Invalidate())
                invalidateOptionsMenu()
            }
            R.id.remove_ads -> {
                BillingHelper.payment(this)
            }

        }

        // Every id, handled or not, is also passed on to the superclass.
        return super.onOptionsItemSelected(itm)
    }

    override fun onBackPressed() {
        // Back closes the favourites list only when it has no description open; in every other
        // case, the default back behaviour runs.
        if (favoritesFragment != null) {
            if(favoritesFragment!!.descriptionFragment == null) {
                FragmentHelper.remove(favoritesFragment!!, this)
                favoritesFragment = null
                val pos = tabLayout.selectedTabPosition
                // Setting the adapter again rebuilds the pages, so the tab index is read first and
                // restored after; with tab 1 selected, pos is 1 and the pager returns to page 1.
                viewPager.adapter = adapter
                viewPager.setCurrentItem(pos)
                // Turns the favourites group back on, matching the menu rule for when no list is
                // shown.
                mainMenu?.setGroupEnabled(R.id.favorities, true)
                return
            }
        }
        super.onBackPressed()
    }

    private fun setAdapterWithTabs() {
        viewPager.adapter = adapter

        // Tab titles come by position from the same list whose size sets the adapter's page count.
        TabLayoutMediator(tabLayout, viewPager, TabLayoutMediator.TabConfigurationStrategy { tab, position ->
            tab.text = ListCreator.tabList(applicationContext)[position]
        }
        ).attach()
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: TabLayout) {

        // Hiding the tab strip also blocks swiping, so the page can't change while the tabs are
        // gone.
        if (event.hide) {
            tabLayout.visibility = View.GONE
            viewPager.isUserInputEnabled = false
        } else {
            tabLayout.visibility = View.VISIBLE
            viewPager.isUserInputEnabled = true
        }

    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: BillingEnd){
        // Once billing ends with ads removed, the banner and menu item go at once, without waiting
        // for a menu rebuild.
        BillingHelper.end(event.billingClient, applicationContext)
        if(BillingHelper.adsRemoved) {
            adView.visibility = View.GONE
            mainMenu?.removeItem(R.id.remove_ads)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MenuImagesSizeOptions){
        // The image-size group is enabled exactly when event.on is true.
        if(!event.on) {
            mainMenu?.setGroupEnabled(R.id.image_size, false)
        }else{
            mainMenu?.setGroupEnabled(R.id.image_size, true)
        }
    }

}

// Stand-in for the view accessors that the retired Kotlin Android Extensions plugin generated from
// res/layout/activity_main.xml: the ones MainActivity uses.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.widget.RelativeLayout
import androidx.viewpager2.widget.ViewPager2
import com.google.android.gms.ads.AdView
import com.google.android.material.tabs.TabLayout
import space.images.wallpaper.R

val Activity.adView: AdView get() = findViewById(R.id.adView)
val Activity.main_rl: RelativeLayout get() = findViewById(R.id.main_rl)
val Activity.viewPager: ViewPager2 get() = findViewById(R.id.viewPager)
val Activity.tabLayout: TabLayout get() = findViewById(R.id.tabLayout)

package space.images.wallpaper

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import java.io.File
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * README's start command, not a test: launches MainActivity under Robolectric against the
 * stand-in NASA server, runs the main looper until the APOD list has loaded, writes a screenshot
 * of the window and prints the tab titles and the visible row titles.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp")
class StartApp : AppTest() {
    @Test
    fun start() {
        launch()
        println("APOD and image library at ${server.url}")
        runCatching { waitFor { apodList().adapter != null } }
        repeat(100) { runCatching { waitFor { true } }; Thread.sleep(20) }
        val window = activity.window.decorView
        val screenshot = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(screenshot))
        val file = File("target/screenshot.png").absoluteFile
        file.outputStream().use { screenshot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        println("Tabs: " + (0 until tabs.tabCount).joinToString { tabs.getTabAt(it)!!.text.toString() })
        val list = apodList()
        for (i in 0 until list.childCount) {
            list.getChildAt(i).findViewById<TextView>(R.id.title)?.let { println("Row: ${it.text}") }
        }
    }
}

/*
 * Builds the string lists the app shows: tab and category titles from string resources, the last
 * 40 days as yyyy-MM-dd, and lists of years. netYearsList shares lastYear across calls. A normal
 * call resets it to the current year, and each afterScroll call moves it ten years further back,
 * so a normal call has to come first.
 */
package space.images.wallpaper.utils

import android.content.Context
import space.images.wallpaper.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object ListCreator {

    private const val years = 10
    /**
     * Holds the year netYearsList last started from, and is 0 until the first call.
     */
    private var lastYearValue = 0
    var lastYear: Int
        get() = lastYearValue
        set(value) {
            lastYearValue = value
        }

    fun tabList(context: Context): List<String> {
        return arrayListOf(
            context.getString(R.string.apod),
            context.getString(R.string.space_images),
        )
    }

    fun planetsList2(context: Context): List<String> {
        return arrayListOf(
            context.getString(R.string.newest),
            context.getString(R.string.newest2),
            context.getString(R.string.galaxies),
            context.getString(R.string.exoplanets),
            context.getString(R.string.sun),
            context.getString(R.string.mercury),
            context.getString(R.string.venus),
            context.getString(R.string.earth),
            context.getString(R.string.mars),
            context.getString(R.string.jupiter),
            context.getString(R.string.saturn),
            context.getString(R.string.uranus),
            context.getString(R.string.neptune),
            context.getString(R.string.videos)
        )
    }

    /**
     * Return last 40 days
     * */
    fun getDates(): List<String> {
        val list = mutableListOf<String>()
        val cal = Calendar.getInstance()
        val endDate = Calendar.getInstance()
        // Starting 39 days back and looping up to and including today yields 40 dates, oldest
        // first; cal is created before endDate, so today's entry still passes the <= check.
        cal.add(Calendar.DATE, -39)
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        while (cal.timeInMillis <= endDate.timeInMillis) {
            list.add(format.format(cal.time))
            cal.add(Calendar.DATE, 1)
        }
        return list
    }

    fun netYearsList(
        newest: Boolean,
        previousYear: Boolean,
        afterScroll: Boolean = false
    ): List<String> {
        //Get current year
        val c = Calendar.getInstance()
        val yearList: List<Int>

        if (!afterScroll) {
            lastYear = c.get(Calendar.YEAR)
        } else {
            // With current year Y, a normal call sets Y, then successive afterScroll calls give
            // Y-10, Y-20 and so on.
            lastYear -= years
            c.set(Calendar.YEAR, lastYear)
        }

        val firstYear = if (!previousYear) c.get(Calendar.YEAR) else c.get(Calendar.YEAR) - 1

        // Newest or previousYear gives a single year; otherwise ten descending years, e.g.
        // firstYear F gives F down to F-9.
        yearList = if (newest || previousYear) {
            listOf(firstYear)
        } else {
            (firstYear downTo firstYear - years + 1).toList()
        }

        val list = mutableListOf<String>()
        for (year in yearList) list.add("$year")

        return list
    }
}

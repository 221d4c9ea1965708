package space.images.wallpaper.net

import android.content.Context
import android.text.format.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateUtils {
    /**
     * A yyyy-M-d date written in the user's locale.
     */
    fun localeDate(date: String, context: Context): String =
        DateFormat.getDateFormat(context).format(localeDate2(date, context))

    /**
     * A yyyy-M-d date as the start of that day in the default time zone.
     */
    fun localeDate2(date: String, context: Context): Date =
        SimpleDateFormat("yyyy-M-d", Locale.US).parse(date)!!
}

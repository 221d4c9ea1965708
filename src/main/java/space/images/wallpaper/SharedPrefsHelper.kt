/*
 * Saves and restores state held in the fields of several helper objects, using one private
 * preferences file. writePrefs turns the two favourites lists into JSON with Gson and stores them,
 * along with three flags and the first-run time. readPrefs reverses each step, and it keeps the
 * current in-memory value whenever a key is missing.
 */
package space.images.wallpaper

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import space.images.wallpaper.billing.BillingHelper
import space.images.wallpaper.image_video.FragmentHelper
import space.images.wallpaper.menu.MenuHelper
import space.images.wallpaper.models.image_video.Apod
import space.images.wallpaper.models.image_video.Item
import space.images.wallpaper.rating.RateHelper

object SharedPrefsHelper {
    /**
     * Both methods use these keys; renaming one makes the value saved under the old key
     * unreadable.
     */
    private const val favoritedItems = "fItems"
    private const val visited = "visited"
    private const val rated = "rated"
    private const val adsRemoved = "adsRemoved"
    private const val firstRunMil = "frunmilis"
    private const val favoritedApods = "fApods"

    private fun getPrefs(context: Context) : SharedPreferences{
        return context.getSharedPreferences(
            "spaceprefs",
            Context.MODE_PRIVATE
        )
    }

    fun writePrefs(context: Context) {
        val prefs = getPrefs(context)

        val editor = prefs.edit()

        val gson = Gson()

        editor.putString(favoritedItems, gson.toJson(MenuHelper.favoritedItems))
        editor.putString(favoritedApods, gson.toJson(MenuHelper.favoritedApods))

        editor.putBoolean(visited, FragmentHelper.visited)
        editor.putBoolean(rated, RateHelper.rated)
        editor.putBoolean(adsRemoved, BillingHelper.adsRemoved)

        editor.putLong(firstRunMil, RateHelper.firstRunMilis)

        // apply commits to memory at once and writes to disk in the background.
        editor.apply()
    }

    fun readPrefs(context: Context){
        val prefs = getPrefs(context)

        val gson = Gson()

        // A missing key gives a null string, which Gson turns into null, so the current list is
        // kept.
        val favItems = gson.fromJson<ArrayList<Item>>(prefs.getString(favoritedItems, null), object : TypeToken<ArrayList<Item>>() {}.type)
        if(favItems != null){
            MenuHelper.favoritedItems = favItems
        }

        val fApods = gson.fromJson<ArrayList<Apod>>(prefs.getString(favoritedApods, null), object : TypeToken<ArrayList<Apod>>() {}.type)
        if(fApods != null){
            MenuHelper.favoritedApods = fApods
        }



        // Each default is the field's current value, so a missing key leaves the field as it is.
        FragmentHelper.visited = prefs.getBoolean(visited, FragmentHelper.visited)
        RateHelper.rated = prefs.getBoolean(rated, RateHelper.rated)
        BillingHelper.adsRemoved = prefs.getBoolean(adsRemoved, BillingHelper.adsRemoved)

        RateHelper.firstRunMilis = prefs.getLong(firstRunMil, RateHelper.firstRunMilis)
    }
}

/*
 * Builds one default Gson lazily on the first read of gsonParser and returns that same instance
 * afterwards.
 */
package space.images.wallpaper.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder

object Gsoner {

    private var gson: Gson? = null
    var childVisible: Boolean = false

    val gsonParser: Gson
        get() {
            if (gson == null) {
                gson = GsonBuilder().create()
            }
            return gson as Gson
        }
}

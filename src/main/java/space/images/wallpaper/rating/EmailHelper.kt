package space.images.wallpaper.rating

import android.app.Activity
import android.content.Intent
import android.net.Uri
import space.images.wallpaper.R

object EmailHelper {
    /**
     * Opens the user's mail app on a new message whose subject is the app's name; the user picks
     * the address.
     */
    fun sendCritics(activity: Activity) {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name))
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.send_email_using)))
    }
}

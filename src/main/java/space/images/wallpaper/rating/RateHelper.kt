/*
 * Runs a chain of rating dialogs once a wait measured from firstRunMilis has passed and the user
 * has not yet answered. rateApp asks whether the user is satisfied: yes leads to give5Stars, which
 * can open the store page through rate, and no leads to sendMail, which can hand off to
 * EmailHelper. The flag rated and firstRunMilis live in this singleton and are shared by every
 * call, and each answer that sets rated also calls SharedPrefsHelper.writePrefs. Call
 * setFirstRunMilis before rateApp: while firstRunMilis is still 0, the elapsed time equals the
 * whole clock value and the prompt appears at once.
 */
package space.images.wallpaper.rating

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.util.Calendar
import space.images.wallpaper.R
import space.images.wallpaper.SharedPrefsHelper
import space.images.wallpaper.net.InternetHelper

object RateHelper {

    var firstRunMilis = 0L
    var rated = false

    fun setFirstRunMilis() {

        // Only the unset value 0 is replaced, so repeated calls keep the first time and do not
        // restart the wait.
        if (firstRunMilis == 0L) firstRunMilis = Calendar.getInstance().timeInMillis
    }

    fun rateApp(activity: Activity) {

        // ask only after two days since the first run
        if (!rated && ((System.currentTimeMillis() - firstRunMilis) > 172800000)) {

            // Skips the dialog when the activity is closing, since there is no window left to show
            // it in.
            if (activity.isFinishing) return

            val dialogBuilder = android.app.AlertDialog.Builder(activity, R.style.DialogStyle)

            dialogBuilder.setMessage(activity.resources.getText(R.string.are_you_satisfied))

            dialogBuilder.setIcon(R.mipmap.ic_launcher)

            dialogBuilder.setPositiveButton(activity.getString(R.string.sure)) { _, _ ->
                give5Stars(activity)
            }

            dialogBuilder.setNegativeButton(activity.getString(R.string.rather_no)) { _, _ ->
                rated = true
                // rated is already true here, so the prompt will not return even if the mail offer
                // below is dismissed.
                sendMail(activity)
                SharedPrefsHelper.writePrefs(activity.applicationContext)
            }

            InternetHelper.showBuilder(activity, dialogBuilder, true)
        }
    }

    private fun give5Stars(activity: Activity) {

        if (activity.isFinishing) return

        val dialogBuilder = android.app.AlertDialog.Builder(activity, R.style.DialogStyle)

        dialogBuilder.setMessage(activity.resources.getText(R.string.give_5_stars))

        dialogBuilder.setIcon(R.mipmap.ic_launcher)

        dialogBuilder.setPositiveButton(activity.getString(R.string.yes)) { _, _ ->

            rated = true
            // This passes the application context, which is why rate adds FLAG_ACTIVITY_NEW_TASK.
            rate(activity.applicationContext)
            SharedPrefsHelper.writePrefs(activity.applicationContext)
        }

        dialogBuilder.setNegativeButton(activity.getString(R.string.no_thanks)) { _, _ ->
            rated = true
            SharedPrefsHelper.writePrefs(activity.applicationContext)
        }

        InternetHelper.showBuilder(activity, dialogBuilder, true)
    }

    private fun sendMail(activity: Activity) {

        if (activity.isFinishing) return

        val dialogBuilder = android.app.AlertDialog.Builder(activity, R.style.DialogStyle)

        dialogBuilder.setMessage(activity.resources.getText(R.string.send_email_using))

        dialogBuilder.setIcon(R.mipmap.ic_launcher)

        dialogBuilder.setPositiveButton(activity.getString(R.string.yes)) { _, _ ->

            EmailHelper.sendCritics(activity)
        }

        dialogBuilder.setNegativeButton(activity.getString(R.string.no_thanks)) { _, _ -> }

        InternetHelper.showBuilder(activity, dialogBuilder, true)
    }

    private fun rate(context: Context) {
        val uri = Uri.parse("market://details?id=" + context.packageName)

        val goToMarket = Intent(Intent.ACTION_VIEW, uri)

        // Starting an activity from a context that is not an activity requires a new task.
        goToMarket.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        // Without an app store nothing opens the page, and the prompt just closes.
        try {
            context.startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
        }
    }
}

package space.images.wallpaper.net

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.net.ConnectivityManager
import org.greenrobot.eventbus.EventBus
import space.images.wallpaper.R
import space.images.wallpaper.bus.GetFromNet

object InternetHelper {

    /**
     * Runs go only while the device has a connected network; otherwise an alert says so, and with
     * retry its button posts GetFromNet.
     */
    fun checkAndGo(activity: Activity, go: () -> Unit, retry: Boolean = false) {
        val manager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (manager.activeNetworkInfo?.isConnected == true) {
            go()
            return
        }
        val builder = AlertDialog.Builder(activity, R.style.DialogStyle)
            .setMessage(R.string.no_internet)
            .setIcon(R.mipmap.ic_launcher)
        if (retry) {
            builder.setPositiveButton(R.string.retry) { _, _ -> EventBus.getDefault().post(GetFromNet()) }
        } else {
            builder.setPositiveButton(R.string.ok, null)
        }
        showBuilder(activity, builder, true)
    }

    fun showAlert(activity: Activity, message: String, date: String) {
        val builder = AlertDialog.Builder(activity, R.style.DialogStyle)
            .setMessage("$message\n$date")
            .setIcon(R.mipmap.ic_launcher)
            .setPositiveButton(R.string.ok, null)
        showBuilder(activity, builder, true)
    }

    fun showBuilder(activity: Activity, builder: AlertDialog.Builder, cancelable: Boolean) {
        // A finishing activity can't show a window any more.
        if (activity.isFinishing) return
        builder.setCancelable(cancelable).show()
    }
}

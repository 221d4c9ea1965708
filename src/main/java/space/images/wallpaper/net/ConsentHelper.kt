package space.images.wallpaper.net

import android.app.Activity
import android.util.Log
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform

object ConsentHelper {
    /**
     * Asks the consent service for the user's ad-consent status and shows its form when one is
     * required.
     */
    fun requestConsentInfo(activity: Activity) {
        val info = UserMessagingPlatform.getConsentInformation(activity)
        info.requestConsentInfoUpdate(activity, ConsentRequestParameters.Builder().build(), {
            if (info.consentStatus == ConsentInformation.ConsentStatus.REQUIRED) {
                UserMessagingPlatform.loadConsentForm(activity, { it.show(activity) {} },
                    { Log.e("consent", it.message) })
            }
        }, { Log.e("consent", it.message) })
    }
}

// Stand-in for Google's User Messaging Platform (consent), which no registry here serves: the
// members the app calls. It answers every request that no consent form is required.
package com.google.android.ump

import android.app.Activity
import android.content.Context

class FormError(val errorCode: Int, val message: String)

class ConsentRequestParameters private constructor() {
    class Builder {
        fun build() = ConsentRequestParameters()
    }
}

class ConsentInformation internal constructor() {
    object ConsentStatus {
        const val UNKNOWN = 0
        const val NOT_REQUIRED = 1
        const val REQUIRED = 2
        const val OBTAINED = 3
    }

    var consentStatus = ConsentStatus.UNKNOWN
        private set

    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: () -> Unit,
        onFailure: (FormError) -> Unit
    ) {
        consentStatus = ConsentStatus.NOT_REQUIRED
        onSuccess()
    }
}

class ConsentForm internal constructor() {
    fun show(activity: Activity, onDismissed: (FormError?) -> Unit) = onDismissed(null)
}

object UserMessagingPlatform {
    private val information = ConsentInformation()

    @JvmStatic
    fun getConsentInformation(context: Context) = information

    @JvmStatic
    fun loadConsentForm(context: Context, onLoaded: (ConsentForm) -> Unit, onFailure: (FormError) -> Unit) =
        onLoaded(ConsentForm())
}

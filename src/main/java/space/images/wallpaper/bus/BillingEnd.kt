/*
 * Bus event holding the billing client, posted after a remove_ads purchase.
 */
package space.images.wallpaper.bus

import com.android.billingclient.api.BillingClient

class BillingEnd(val billingClient: BillingClient)

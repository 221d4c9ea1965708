/*
 * Singleton that connects to Google Play Billing, looks up the one in-app product "remove_ads",
 * launches its purchase and records the result. setupBillingClient must run first: it builds the
 * client, and once setup reports OK it queries product details, which fills removeSku. payment
 * does nothing until both the client and removeSku exist. Purchase results return through
 * onPurchasesUpdated, which consumes a matching purchase, sets adsRemoved and posts BillingEnd on
 * the default EventBus. end closes the connection and then writes preferences.
 */
package space.images.wallpaper.billing

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

import org.greenrobot.eventbus.EventBus

import space.images.wallpaper.SharedPrefsHelper
import space.images.wallpaper.bus.BillingEnd
import space.images.wallpaper.net.InternetHelper

object BillingHelper : PurchasesUpdatedListener {
    private const val REMOVE = "remove_ads"
    /**
     * Counts reconnect attempts. Nothing here resets it, so after three disconnections no new
     * client is built.
     */
    var tries = 0
    var billingClient: BillingClient? = null
    /**
     * Set to true only in processPurchase. Nothing in this object sets it back to false.
     */
    var adsRemoved: Boolean = false
    /**
     * First entry of the details query. payment returns early while this is null.
     */
    private var removeSku: SkuDetails? = null
    private var skuList: List<SkuDetails>? = null
    private val removeList: List<String> = listOf(REMOVE)

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        when (result.responseCode) {
            // Any other response code, such as a cancelled flow, is ignored, and so is a null
            // purchase list.
            BillingClient.BillingResponseCode.OK -> purchases?.let { processPurchase(it, billingClient!!) }
        }
    }

    fun payment(activity: Activity) {
        if (billingClient == null || removeSku == null) return
        InternetHelper.checkAndGo(activity, {
            val flowParams = BillingFlowParams.newBuilder().setSkuDetails(removeSku!!).build()
            billingClient!!.launchBillingFlow(activity, flowParams)
        })
    }

    fun setupBillingClient(context: Context) {
        // setListener(this) routes purchase results to onPurchasesUpdated. Each call replaces the
        // previous client reference, including on reconnect.
        billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build()
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                println("BILLING | onBillingServiceDisconnected | DISCONNECTED")
                // Reconnect with a fresh client, at most three times
                if (tries < 3 && !billingClient!!.isReady) {
                    tries++
                    setupBillingClient(context)
                }
            }

            override fun onBillingSetupFinished(result: BillingResult) {
                when (result.responseCode) {
                    BillingClient.BillingResponseCode.OK -> {
                        println("BILLING | startConnection | RESULT OK")
                        // Products are queried only after a successful setup, because
                        // onLoadProductsClicked returns early while the client is not ready.
                        onLoadProductsClicked()
                    }
                    else -> println("BILLING | startConnection | RESULT: ${result.responseCode}")
                }
            }
        })
    }

    fun onLoadProductsClicked() {
        if (!billingClient!!.isReady) {
            println("Billing Client not ready")
            return
        }

        // Asks for in-app (non-subscription) details of the single id in removeList.
        val params = SkuDetailsParams.newBuilder().setSkusList(removeList).setType(BillingClient.SkuType.INAPP).build()
        billingClient!!.querySkuDetailsAsync(params) { result, skuList ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                println("querySkuDetailsAsync, responseCode: ${result.responseCode}")
                this.skuList = skuList!!
                // An empty result leaves removeSku unchanged, so payment stays a no-op.
                if (skuList.size > 0) removeSku = skuList[0]
            } else println("Can't querySkuDetailsAsync, responseCode: ${result.responseCode}")
        }
    }

    private fun processPurchase(purchaseList: MutableList<Purchase>, billingClient: BillingClient) = purchaseList.forEach {
        // Only the first sku of each purchase is compared. Purchases in any other state, such as
        // pending, are skipped.
        when (it.skus[0] == REMOVE && it.purchaseState == Purchase.PurchaseState.PURCHASED) {
            true -> {
                // Consuming makes the product purchasable again. The consume result is only
                // logged, and adsRemoved is set without waiting for it.
                consume(it, billingClient)
                adsRemoved = true
                // The event carries the object's current billingClient field, not the method
                // parameter.
                EventBus.getDefault().post(BillingEnd(BillingHelper.billingClient!!))
            }
            false -> {}
        }

    }

    private fun consume(purchase: Purchase, billingClient: BillingClient) {
        val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        billingClient.consumeAsync(consumeParams) { result, purchaseToken ->
            when (result.responseCode) {
                BillingClient.BillingResponseCode.OK -> println("onPurchases Updated consumeAsync, purchases token removed: $purchaseToken")
                else -> println("onPurchases some troubles happened: ${result.responseCode}")
            }
        }
    }

    fun end(billingClient: BillingClient, context: Context) {
        // Preferences are written after the connection is closed, so the stored state includes
        // adsRemoved as it is at that point.
        billingClient.endConnection()
        SharedPrefsHelper.writePrefs(context)
    }
}

// Stand-in for Play Billing's BillingClient (2.x/3.x API): answers unpaid; only a test's own call delivers a purchase.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    private var isReady = false

    object SkuType {
        const val INAPP = "inapp"
    }

    object BillingResponseCode {
        const val OK = 0
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_NOT_OWNED = 8
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun enablePendingPurchases() = this

        fun build() = BillingClient(listener ?: throw IllegalArgumentException("Please provide a valid listener"))
            .also { newest = it }
    }

    fun startConnection(stateListener: BillingClientStateListener) {
        isReady = setupResponseCode == BillingResponseCode.OK
        stateListener.onBillingSetupFinished(BillingResult(setupResponseCode))
    }

    fun endConnection() {
        isReady = false
    }

    // Every asked SKU is taken to be a product of the store.
    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        listener.onSkuDetailsResponse(
            BillingResult(BillingResponseCode.OK), params.skusList.map { SkuDetails(it) }
        )
    }

    // Opens no payment page: the flow stays open until a test calls deliverPurchase.
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        launchedSku = params.skuDetails.sku
        return BillingResult(BillingResponseCode.OK)
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val code = if (owned.remove(params.purchaseToken)) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED
        listener.onConsumeResponse(BillingResult(code), params.purchaseToken)
    }

    companion object {
        private val owned = HashSet<String>()
        private var newest: BillingClient? = null

        /** Test hook: the response startConnection gives; OK until a test sets another. */
        var setupResponseCode = BillingResponseCode.OK

        /** The SKU of the last billing flow launched (read by tests). */
        var launchedSku: String? = null
            private set

        fun newBuilder(context: Context) = Builder()

        /** Whether a delivered purchase is still unconsumed (read by tests). */
        fun isOwned(purchaseToken: String) = purchaseToken in owned

        /** Test hook: the user pays for [sku]; the purchase goes to the listener of the newest client, once connected. */
        fun deliverPurchase(sku: String, purchaseToken: String) {
            val client = newest?.takeIf { it.isReady } ?: throw IllegalStateException("no connected BillingClient")
            owned.add(purchaseToken)
            client.listener.onPurchasesUpdated(
                BillingResult(BillingResponseCode.OK), mutableListOf(Purchase(sku, purchaseToken))
            )
        }
    }
}

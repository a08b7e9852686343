/*
 * Wraps a Play Billing client for one activity: it connects as soon as it is built, and
 * launchPurchase and consume run their work right away while connected, or after a fresh
 * connection otherwise. isConnected, set by the connection callbacks, is the only state shared
 * between calls. Purchase results arrive through onPurchasesUpdated, consume results through the
 * consume callback and a failed setup through onBillingUnavailable, all on the listener. destroy
 * ends the connection when the host is done.
 */
package com.jalvavex.indelight2.billing

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.jalvavex.indelight2.utils.AppLog

/**
 * Connects to Play Billing on creation and reconnects before a purchase or consume when the
 * connection is gone; results reach the listener.
 */
class BillingManager(private val activity: Activity, private val listener: BillingListener) :
    PurchasesUpdatedListener {

    interface BillingListener {
        fun onBillingUnavailable()

        fun onConsumeResult(token: String, resultCode: Int)

        fun onPurchasesUpdated(purchases: List<Purchase>)
    }

    private val billingClient = BillingClient.newBuilder(activity)
        .setListener(this)
        .enablePendingPurchases()
        .build()
    /**
     * True only between a setup that finished OK and the next disconnect report; while false, the
     * next call goes through a new connection.
     */
    private var isConnected = false

    init {
        connect(null)
    }

    private fun connect(onConnected: (() -> Unit)?) {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    isConnected = true
                    onConnected?.invoke()
                } else {
                    // On a failed setup the waiting action is dropped, so the caller learns of it
                    // only from onBillingUnavailable.
                    listener.onBillingUnavailable()
                }
            }

            override fun onBillingServiceDisconnected() {
                isConnected = false
            }
        })
    }

    private fun whenConnected(action: () -> Unit) {
        if (isConnected) action() else connect(action)
    }

    /**
     * skuType is passed to the details query unchanged, and the purchase flow starts only once
     * those details arrive.
     */
    fun launchPurchase(skuId: String, skuType: String) = whenConnected {
        val params = SkuDetailsParams.newBuilder().setSkusList(listOf(skuId)).setType(skuType).build()
        billingClient.querySkuDetailsAsync(params) { result, skuDetailsList ->
            val skuDetails = skuDetailsList?.firstOrNull { it.sku == skuId }
            if (result.responseCode == BillingResponseCode.OK && skuDetails != null) {
                billingClient.launchBillingFlow(
                    activity,
                    BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
                )
            } else {
                AppLog.debug(TAG, "no details of $skuId: ${result.responseCode}")
            }
        }
    }

    fun consume(token: String) = whenConnected {
        val params = ConsumeParams.newBuilder().setPurchaseToken(token).build()
        billingClient.consumeAsync(params) { result, purchaseToken ->
            listener.onConsumeResult(purchaseToken, result.responseCode)
        }
    }

    fun destroy() {
        billingClient.endConnection()
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // A cancelled or failed flow hands on nothing.
        if (billingResult.responseCode == BillingResponseCode.OK && purchases != null) {
            listener.onPurchasesUpdated(purchases)
        }
    }

    companion object {
        private val TAG = BillingManager::class.java.simpleName
    }
}

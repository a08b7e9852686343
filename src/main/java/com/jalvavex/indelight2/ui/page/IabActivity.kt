package com.jalvavex.indelight2.ui.page

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.afollestad.materialdialogs.MaterialDialog
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.jalvavex.indelight2.InDelightApplication
import com.jalvavex.indelight2.R
import com.jalvavex.indelight2.billing.BillingManager
import com.jalvavex.indelight2.data.auth.UserRepository
import com.jalvavex.indelight2.data.auth.callback.AccountCallback
import com.jalvavex.indelight2.entities.MyAccount
import com.jalvavex.indelight2.utils.AppLog

/**
 * Sells three point packages through BillingManager and credits the points on the server. A tile
 * tap stores currentPayId and launches the purchase. onPurchasesUpdated keeps the purchase list
 * and consumes the purchases whose sku matches. onConsumeResult turns that sku into a point count
 * and calls updatePoint with this activity as the callback. onAccountReceived saves the returned
 * account in the application, sets result 12 and refreshes the points label. The application's
 * account is the shared state that updatePointsView and refreshAccount both read.
 */
class IabActivity : AppCompatActivity(), BillingManager.BillingListener, AccountCallback {

    /**
     * Assigned only in onPurchasesUpdated, which must run before onConsumeResult reads it.
     */
    lateinit var currentPurchaseList: List<Purchase>
    /**
     * Set by a tile tap before launchPurchase. The purchase and consume callbacks compare skus
     * against it, so a tap must come first.
     */
    lateinit var currentPayId: String
    lateinit var mBillingManager: BillingManager
    private var progressDialog: MaterialDialog? = null
    /**
     * Used only for updatePoint. accountRepository is used only for fetchSelfData.
     */
    private var pointsRepository = UserRepository()
    private val accountRepository = UserRepository()
    /**
     * Local copy of the application account. updatePointsView overwrites it from the application
     * on every call.
     */
    private var account: MyAccount? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_iab)

        // Non-cancelable progress dialog. It is shown in onPurchasesUpdated and dismissed by
        // onTokenReceived or onAccountReceived.
        progressDialog = MaterialDialog.Builder(this)
            .content("Getting points...")
            .progress(true, 0)
            .cancelable(false)
            .autoDismiss(false)
            .build()
        account = (application as InDelightApplication).account
        Log.i("lab", "*********** point onGetMyAccount  onCreate token_id " + account?.accessToken)

        // The activity is both the context and the BillingListener, so purchase and consume
        // results come back to the overrides below.
        mBillingManager = BillingManager(this, this)

        setSupportActionBar(findViewById(R.id.toolbarIab))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        updatePointsView()
        findViewById<AppCompatImageView>(R.id.imageIabBack).setOnClickListener {
            onBackPressed()
        }

        val item1 = findViewById<View>(R.id.layoutIabItem1)
        val item1Label = item1.findViewById<AppCompatTextView>(R.id.textIabItemLabel)
        item1Label.text = "QUICK TRY"
        val item2 = findViewById<View>(R.id.layoutIabItem2)
        val item2Label = item2.findViewById<AppCompatTextView>(R.id.textIabItemLabel)
        item2Label.text = "Get 1 point for free!".toUpperCase()
        val item3 = findViewById<View>(R.id.layoutIabItem3)
        val item3Label = item3.findViewById<AppCompatTextView>(R.id.textIabItemLabel)
        item3Label.text = "Get 2 points for free!".toUpperCase()
        val item1Point = item1.findViewById<AppCompatTextView>(R.id.textIabItemPoint)
        item1Point.text = "1 Point"
        val item2Point = item2.findViewById<AppCompatTextView>(R.id.textIabItemPoint)
        item2Point.text = "5 Points + 1 Free Point"
        val item3Point = item3.findViewById<AppCompatTextView>(R.id.textIabItemPoint)
        item3Point.text = "10 Point + 2 Free Points"
        val item1Cash = item1.findViewById<AppCompatTextView>(R.id.textIabItemCash)
        item1Cash.text = "$0.99"
        val item2Cash = item2.findViewById<AppCompatTextView>(R.id.textIabItemCash)
        item2Cash.text = "$4.99"
        val item3Cash = item3.findViewById<AppCompatTextView>(R.id.textIabItemCash)
        item3Cash.text = "$9.99"

        findViewById<View>(R.id.layoutIabItem1).setOnClickListener {
            // The sku strings set by the three taps map to points in onConsumeResult: one_point
            // gives 1, 6_points gives 6 and 12_points gives 12. The 6 and 12 match the "5 + 1
            // free" and "10 + 2 free" labels.
            currentPayId = "one_point"
            mBillingManager.launchPurchase(
                currentPayId,
                BillingClient.SkuType.INAPP
            )
        }

        findViewById<View>(R.id.layoutIabItem2).setOnClickListener {
            currentPayId = "6_points"

            mBillingManager.launchPurchase(
                currentPayId,
                BillingClient.SkuType.INAPP
            )
        }

        findViewById<View>(R.id.layoutIabItem3).setOnClickListener {
            currentPayId = "12_points"

            mBillingManager.launchPurchase(
                currentPayId,
                BillingClient.SkuType.INAPP
            )
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        progressDialog?.dismiss()
        mBillingManager.destroy()
    }

    override fun onResume() {
        super.onResume()
        // Reloads the account each time the screen resumes, so the label reflects the server's
        // point count.
        refreshAccount()
    }

    /**
     * Uses its own anonymous callback, so a refresh updates the application account and the label
     * without calling setResult or touching the dialog. Nothing happens when no account is logged
     * in.
     */
    fun refreshAccount() {
        val account = (application as InDelightApplication).account
        if (account != null && account.isLogin)
            accountRepository.fetchSelfData(
                account,
                object : AccountCallback {
                    override fun onTokenReceived(token: String) {}

                    override fun onAccountReceived(myAccount: MyAccount) {
                        (application as InDelightApplication).account = myAccount
                        updatePointsView()
                    }
                }
            )
    }

    override fun onBillingUnavailable() {
    }

    override fun onConsumeResult(consumingToken: String, resultCode: Int) {
        // Points are credited only for the purchase whose token was consumed and whose sku equals
        // the current selection. resultCode is only logged. For example, consuming the token of a
        // "6_points" purchase leads to updatePoint(account, 6, this).
        for (item in currentPurchaseList) {
            if (item.purchaseToken == consumingToken) {
                if (currentPayId == item.sku) {
                    AppLog.debug("IAB", "token: $consumingToken result: $resultCode")
                    val points = when (currentPayId) {
                        "one_point" -> 1
                        "6_points" -> 6
                        "12_points" -> 12
                        else -> 0
                    }
                    // The update is skipped when account is null.
                    account?.let { pointsRepository.updatePoint(it, points, this) }

                }
            }
        }
    }

    override fun onPurchasesUpdated(purchases: List<Purchase>) {
        progressDialog?.show()
        currentPurchaseList = purchases
        // Every purchase matching the current sku is consumed. Each consume leads to its own
        // onConsumeResult call.
        for (item in purchases) {
            if (currentPayId == item.sku) {

                mBillingManager.consume(item.purchaseToken)
            }
        }
    }

    override fun onTokenReceived(token: String) {
        progressDialog?.dismiss()
        // Called as the AccountCallback of updatePoint. It hides the progress dialog and shows the
        // received token in a toast.
        Toast.makeText(this, token, Toast.LENGTH_SHORT).show()
    }

    override fun onAccountReceived(myAccount: MyAccount) {
        Log.i("lab", "*********** point onGetMyAccount")
        progressDialog?.dismiss()
        account = myAccount
        (application as InDelightApplication).account = myAccount
        val intent = Intent()
        intent.putExtra("myAccount", myAccount)
        // Result code 12 with the "myAccount" extra hands the updated account back to the calling
        // screen.
        setResult(12, intent)
        updatePointsView()
    }

    fun updatePointsView() {
        account = (application as InDelightApplication).account
        // A null account shows "0 POINTS".
        findViewById<AppCompatTextView>(R.id.textIabPoint).text =
            "${account?.point ?: 0} POINTS"
    }
}

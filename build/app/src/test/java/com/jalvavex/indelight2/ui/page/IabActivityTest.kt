/*
 * Drives IabActivity through BillingClient's launchedSku, deliverPurchase, isOwned and
 * setupResponseCode, which let the tests see the launched pack and hand purchases to the activity.
 * Each test logs in a new user with a given balance, stores that user on the application and opens
 * the screen, which shows the balance as "N POINTS". A purchase counts only once it is delivered
 * and consumed. The activity then posts the points to the server, updates the text and sets result
 * code 12 with the account in the "myAccount" extra. The setup response code is a static field on
 * BillingClient, so a test that changes it restores it.
 */
package com.jalvavex.indelight2.ui.page

import android.view.View
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.jalvavex.indelight2.InDelightApplication
import com.jalvavex.indelight2.R
import com.jalvavex.indelight2.StandIn
import com.jalvavex.indelight2.entities.MyAccount
import com.jalvavex.indelight2.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Buying points in IabActivity through BillingManager and the billing stand-in, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class IabActivityTest {

    /**
     * The account is stored on the application before the activity is built, so onCreate reads it.
     */
    private fun start(points: Int): Pair<MyAccount, IabActivity> {
        val account = StandIn.login(points)
        (RuntimeEnvironment.getApplication() as InDelightApplication).account = account
        return account to Robolectric.buildActivity(IabActivity::class.java).setup().get()
    }

    private fun pointsText(activity: IabActivity) = activity.findViewById<TextView>(R.id.textIabPoint).text.toString()

    @Test
    fun paidPackIsConsumedAndItsPointReachesTheAccount() {
        val (account, activity) = start(2)
        assertEquals("2 POINTS", pointsText(activity))
        // Item 1 launches the one_point pack.
        activity.findViewById<View>(R.id.layoutIabItem1).performClick()
        assertEquals("one_point", BillingClient.launchedSku)
        // One looper pass runs whatever the click posted; the unchanged text then shows that
        // launching alone adds nothing.
        waitFor { true }
        // Unpaid: nothing is bought.
        assertEquals("2 POINTS", pointsText(activity))
        assertNotEquals(12, shadowOf(activity).resultCode)

        // deliverPurchase hands the activity a paid one_point purchase with token iab-paid.
        BillingClient.deliverPurchase("one_point", "iab-paid")
        waitFor { pointsText(activity) == "3 POINTS" }
        // 2+1=3 on the server as well, so the point update reached the API.
        assertEquals(3, StandIn.self(account).getInt("point"))
        assertEquals(12, shadowOf(activity).resultCode)
        // The result intent carries the account with its new balance for the caller.
        assertEquals(3, shadowOf(activity).resultIntent.getParcelableExtra<MyAccount>("myAccount")!!.point)
    }

    @Test
    fun onlyAPurchaseOfTheChosenPackIsConsumedAndCounted() {
        val (account, activity) = start(0)
        // Item 2 is the 6_points pack.
        activity.findViewById<View>(R.id.layoutIabItem2).performClick()
        // A purchase of another SKU is not consumed, and a consume result for it adds nothing.
        BillingClient.deliverPurchase("one_point", "iab-other")
        // iab-other stays owned because its SKU is not the chosen pack's.
        assertTrue(BillingClient.isOwned("iab-other"))
        // A direct OK consume result for the unchosen token must add nothing; otherwise the final
        // count would be 7, not 6.
        activity.onConsumeResult("iab-other", BillingClient.BillingResponseCode.OK)
        // The chosen pack's purchase is consumed and counted once, with the pack's 6 points.
        BillingClient.deliverPurchase("6_points", "iab-chosen")
        // Right after delivery the chosen purchase is no longer owned, so it is consumed within
        // the deliver call.
        assertFalse(BillingClient.isOwned("iab-chosen"))
        waitFor { pointsText(activity) == "6 POINTS" }
        // The pause and extra pass let any second point update arrive; 6 on the server shows the
        // pack counted once: 0+6.
        Thread.sleep(300)
        waitFor { true }
        assertEquals(6, StandIn.self(account).getInt("point"))
        assertEquals("6 POINTS", pointsText(activity))
    }

    @Test
    fun aPointUpdateThatTheApiRefusesIsShown() {
        val (account, activity) = start(0)
        waitFor { true }
        // The activity holds this same account object, so replacing its token makes the next
        // upsert_point be refused.
        account.accessToken = "h.e30.s"
        activity.findViewById<View>(R.id.layoutIabItem1).performClick()
        BillingClient.deliverPurchase("one_point", "iab-refused")
        // The refusal ends in the "Server error." toast, and the progress dialog is closed rather
        // than left showing.
        waitFor { ShadowToast.getTextOfLatestToast() == "Server error." }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun billingUnavailableLaunchesNoPurchase() {
        // The code is set before start so the activity's billing setup sees it.
        BillingClient.setupResponseCode = BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
        try {
            val (account, activity) = start(1)
            activity.findViewById<View>(R.id.layoutIabItem3).performClick()
            // Item 3 is the 12_points pack; with billing unavailable, its purchase flow must not
            // start.
            assertNotEquals("12_points", BillingClient.launchedSku)
            waitFor { true }
            assertEquals("1 POINTS", pointsText(activity))
            assertEquals(1, StandIn.self(account).getInt("point"))
        } finally {
            // The field is shared by every test in the JVM, so it is reset even when an assertion
            // fails.
            BillingClient.setupResponseCode = BillingClient.BillingResponseCode.OK
        }
    }
}

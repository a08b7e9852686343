/*
 * Drives IndelightFcmListenerService directly, as created by Robolectric's setupService, with the
 * application's account deciding whether a new FCM token is sent. The first test waits for the
 * server's device_token to change. The second test makes two calls with no logged-in account and
 * delivers a notification message, then asserts that the token stayed empty. Nothing observable
 * happens in that case, so it needs a fixed wait before checking.
 */
package com.jalvavex.indelight2.services

import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.jalvavex.indelight2.InDelightApplication
import com.jalvavex.indelight2.StandIn
import com.jalvavex.indelight2.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** The FCM service hands a new token of the logged-in account to api/user/register_device. */
@RunWith(RobolectricTestRunner::class)
class IndelightFcmListenerServiceTest {
    private val app = RuntimeEnvironment.getApplication() as InDelightApplication

    @Test
    fun newTokenOfTheLoggedInAccountReachesTheApi() {
        val account = StandIn.login()
        app.account = account
        // onNewToken is called directly; the registration completes off the main thread, so the
        // check polls the server.
        Robolectric.setupService(IndelightFcmListenerService::class.java).onNewToken("fcm-new")
        waitFor { StandIn.self(account).getString("device_token") == "fcm-new" }
        // Besides reaching the API, the token must appear in no log message.
        assertTrue(ShadowLog.getLogs().none { account.accessToken!! in it.msg })
    }

    @Test
    fun withoutALoggedInAccountNothingIsSentAndMessagesAreHandled() {
        val service = Robolectric.setupService(IndelightFcmListenerService::class.java)
        // This user exists on the server and has a token, but isLogin is false, so the flag alone
        // must stop the send.
        val account = StandIn.login().apply { isLogin = false }
        app.account = account
        service.onNewToken("fcm-logged-out")
        // A null account must also neither send anything nor throw.
        app.account = null
        service.onNewToken("fcm-no-account")
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("look", "finish")
            putString("gcm.n.e", "1")
            putString("gcm.n.body", "Your photos are ready.")
        }))
        // The sleep plus one looper pass gives any background request and its posted callbacks
        // time to finish; without it, a late request could land after the negative check.
        Thread.sleep(300)
        waitFor { true }
        // A new user has an empty device_token, so "" means neither call registered a token.
        assertEquals("", StandIn.self(account).getString("device_token"))
    }
}

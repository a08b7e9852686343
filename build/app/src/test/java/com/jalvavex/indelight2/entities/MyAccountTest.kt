/*
 * Checks that MyAccount outlives an app restart through InDelightApplication, and that
 * isTokenValid follows the exp field of the token payload. The restart test builds a second
 * application by hand on the first one's base context, so both read the same stored data.
 */
package com.jalvavex.indelight2.entities

import android.app.Application
import android.content.Context
import com.jalvavex.indelight2.InDelightApplication
import com.jalvavex.indelight2.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class MyAccountTest {

    @Test
    fun accountSetAfterLoginIsThereAfterRestart() {
        val app = RuntimeEnvironment.getApplication() as InDelightApplication
        // A fresh test application holds a logged-out account object, not null.
        assertFalse(app.account!!.isLogin)
        val account = StandIn.login(points = 3)
        // Setting account is the only step that stores the account before the restart.
        app.account = account

        val restarted = InDelightApplication()
        // Application.attach is not public, so reflection gives the new instance its context
        // before onCreate reads the stored account.
        Application::class.java.getDeclaredMethod("attach", Context::class.java).apply { isAccessible = true }
            .invoke(restarted, app.baseContext)
        restarted.onCreate()
        // The comparison covers the whole account, including the 3 points bought at login.
        assertEquals(account, restarted.account)
    }

    @Test
    fun tokenValidUntilItsExp() {
        // base64url, as signed tokens are: this payload encodes with a '-'
        fun token(exp: Long) = "h." + Base64.getUrlEncoder().withoutPadding().encodeToString("{\"n\":\"~~~\",\"exp\":$exp}".toByteArray()) + ".s"
        // exp is compared in seconds, so milliseconds are divided by 1000.
        val now = System.currentTimeMillis() / 1000
        // 60 s ahead is valid, one second past is not, and an account with no token at all is
        // invalid.
        assertTrue(MyAccount(accessToken = token(now + 60)).isTokenValid())
        assertFalse(MyAccount(accessToken = token(now - 1)).isTokenValid())
        assertFalse(MyAccount().isTokenValid())
    }
}

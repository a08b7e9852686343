/*
 * Covers LoginActivity's Facebook and Google sign-ins and the AuthRepository replies behind them.
 * signIn taps a button, answers the sign-in activity that the tap started with a chosen result,
 * and idles the main looper so the result handler runs. A successful sign-in exchanges the social
 * token with the API and stores the account. It then finishes with result 12 and the account in
 * "myAccount". A cancel, missing data or refused token keeps the screen open, hides the progress
 * bar and shows a toast. The last test calls AuthRepository directly and collects what its
 * callback receives.
 */
package com.jalvavex.indelight2.ui.page

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.jalvavex.indelight2.InDelightApplication
import com.jalvavex.indelight2.R
import com.jalvavex.indelight2.StandIn
import com.jalvavex.indelight2.data.auth.AuthRepository
import com.jalvavex.indelight2.data.auth.callback.AccountCallback
import com.jalvavex.indelight2.entities.MyAccount
import com.jalvavex.indelight2.waitFor
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val app = RuntimeEnvironment.getApplication() as InDelightApplication

    @After
    fun resetRx() = RxJavaPlugins.reset()

    private fun start() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /** Taps a login button and answers the sign-in activity it starts with [data]. */
    private fun signIn(activity: LoginActivity, button: Int, resultCode: Int, data: Intent) {
        activity.findViewById<View>(button).performClick()
        // nextStartedActivityForResult takes the intent the click started, and receiveResult
        // routes the answer to the activity with its request code.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
        // The looper is idled so that callbacks posted by the result handler run before the caller
        // checks anything.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun facebookSignInStoresAccountAndReturnsIt() {
        // Reading url starts the server before the login request.
        StandIn.url
        val activity = start()
        val profile = JSONObject().put("id", "fb1").put("name", "Ann").put("email", "ann@example.com")
        // nanoTime makes the Facebook token new, so the server creates a new user.
        signIn(activity, R.id.textLoginFacebook, Activity.RESULT_OK, Intent()
            .putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "fb-" + System.nanoTime())
            .putExtra(LoginManager.EXTRA_PROFILE, profile.toString()))
        // The activity finishes only after the network reply, so the test waits on isFinishing.
        waitFor { activity.isFinishing }

        assertEquals(12, shadowOf(activity).resultCode)
        val account = shadowOf(activity).resultIntent.getParcelableExtra<MyAccount>("myAccount")!!
        assertTrue(account.isLogin)
        // The redeem code must match the server's user record for this token.
        assertEquals(StandIn.self(account).getString("redeem_code"), account.redeemCode)
        // A MyAccount loaded fresh from preferences has the same token, so the account was saved.
        assertEquals(account.accessToken, MyAccount().loadFromPreferences(app).accessToken)
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("preference_need_show_point_balance", false))
    }

    @Test
    fun failedOrRefusedSignInsKeepTheScreen() {
        StandIn.url
        // Requests finish on the calling thread, so nothing is still on its way when the screen is checked.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        val activity = start()
        // A cancelled Facebook result and a Google result with no data both leave the screen
        // without completing a login.
        signIn(activity, R.id.textLoginFacebook, Activity.RESULT_CANCELED, Intent())
        signIn(activity, R.id.textLoginGoogle, Activity.RESULT_OK, Intent())
        // An empty social token is refused by the API (401).
        signIn(activity, R.id.textLoginFacebook, Activity.RESULT_OK, Intent()
            .putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "").putExtra(LoginManager.EXTRA_PROFILE, "{}"))
        // After all three failures the screen is still open, no token is stored and the progress
        // bar is hidden.
        assertFalse(activity.isFinishing)
        assertNull(app.account?.accessToken)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressbarLogin).visibility)
        // Only the latest toast is checked, so it has to come from the refused Facebook token, the
        // last of the three.
        assertEquals("Invalid username or password.", ShadowToast.getTextOfLatestToast())

        // With the trampoline scheduler, this Google login completes inside signIn, so no wait is
        // needed before isFinishing.
        signIn(activity, R.id.textLoginGoogle, Activity.RESULT_OK, Intent()
            .putExtra(GoogleSignIn.EXTRA_ID, "g1").putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "google-" + System.nanoTime()))
        assertTrue(activity.isFinishing)
        // The result account equals the one stored on the application.
        assertEquals(app.account, shadowOf(activity).resultIntent.getParcelableExtra<MyAccount>("myAccount"))
    }

    @Test
    fun authRepliesOtherThan201AndRefusedFollowUpsGiveTheirMessages() {
        val messages = ArrayList<String>()
        // Error texts arrive through onTokenReceived, as the expected list shows; "account" never
        // appears there, so none of the four calls may deliver an account.
        val callback = object : AccountCallback {
            override fun onTokenReceived(token: String) { messages.add(token) }
            override fun onAccountReceived(account: MyAccount) { messages.add("account") }
        }
        // A real sign-in reply whose jwt is replaced below, so the parsing runs on a genuine reply
        // shape.
        val signedIn = JSONObject(StandIn.call("POST", "api/auth/google_login", JSONObject().put("token", "google-" + System.nanoTime()).toString()))
        AuthRepository().run {
            // A 200 reply gives "Email not comfirm!" and a 401 gives "Invalid username or
            // password.", both synchronously.
            handleAuthResponse(Response.success(200, "{}"), callback)
            handleAuthResponse(Response.error(401, ResponseBody.create(null, "{}")), callback)
            // a token that the API refuses for the profile after the sign-in, and for a refresh
            parseAuthResponse(signedIn.put("jwt", "h.e30.s").toString(), callback)
            // The refresh with the same token is refused too, giving the second "Server error.".
            refreshToken(MyAccount(accessToken = "h.e30.s"), callback)
        }
        // The last two results arrive asynchronously, so the test waits for all four; the two
        // synchronous messages always come first in the list.
        waitFor { messages.size == 4 }
        assertEquals(listOf("Email not comfirm!", "Invalid username or password.", "Server error.", "Server error."), messages)
    }
}

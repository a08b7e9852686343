/*
 * One shared instance from getInstance sends sign-in to a Facebook or Google helper by
 * LoginPlatform. It hands the helpers' reports, as the LoginListener they are built with, on to
 * whichever SocialLoginListener is set. Both helpers are made lazily, and handleActivityResult
 * gives each result to both, so its first call creates both.
 */
package com.jalvavex.indelight2.signin

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.social.login.callback.LoginListener
import com.social.login.callback.SocialLoginListener

/**
 * Starts the platform's sign-in and hands the helpers' reports to [listener]; the host activity
 * passes every activity result to handleActivityResult.
 */
class SocialLoginManager private constructor() : LoginListener {

    /**
     * One listener for the whole app: setting it replaces any earlier one, and reports that arrive
     * while it is null are dropped.
     */
    var listener: SocialLoginListener? = null

    private val facebookLoginHelper by lazy { FacebookLoginHelper(this) }
    private val googleLoginHelper by lazy { GoogleLoginHelper(this) }

    fun login(activity: AppCompatActivity, platform: LoginPlatform) {
        when (platform) {
            LoginPlatform.FACEBOOK -> facebookLoginHelper.login(activity)
            LoginPlatform.GOOGLE -> googleLoginHelper.signIn(activity)
        }
    }

    // Each helper keeps to its own request code.
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        facebookLoginHelper.onActivityResult(requestCode, resultCode, data)
        googleLoginHelper.onActivityResult(requestCode, resultCode, data)
    }

    override fun onStarted() {
        listener?.onLoginDismissed()
    }

    override fun onLoginFailure() {
        listener?.onLoginCancelled()
    }

    override fun onSocialAccount(account: SocialAccountInfo, platform: LoginPlatform) {
        listener?.onSocialLoginResult(account, platform)
    }

    companion object {
        private val instance = SocialLoginManager()

        @JvmStatic
        fun getInstance() = instance
    }
}

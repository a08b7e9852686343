/*
 * Lets the user sign in with Facebook or Google and hands the resulting account back to the
 * calling screen. A button tap starts a social login through the manager, and onActivityResult
 * forwards the platform's activity result to it. The login result arrives in onSocialLoginResult,
 * which passes the token to the repository with this activity as the callback. The repository then
 * answers with either an account, which is stored and closes the screen, or a token, which is only
 * displayed.
 */
package com.jalvavex.indelight2.ui.page

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.social.login.callback.SocialLoginListener
import com.jalvavex.indelight2.InDelightApplication
import com.jalvavex.indelight2.R
import com.jalvavex.indelight2.signin.SocialLoginManager
import com.jalvavex.indelight2.data.auth.AuthRepository
import com.jalvavex.indelight2.data.auth.callback.AccountCallback
import com.jalvavex.indelight2.entities.MyAccount
import com.jalvavex.indelight2.signin.LoginPlatform
import com.jalvavex.indelight2.signin.SocialAccountInfo

class LoginActivity : AppCompatActivity(), SocialLoginListener, AccountCallback {
    /**
     * Both sign-in calls pass this activity as their AccountCallback, so repository results come
     * back to onAccountReceived or onTokenReceived.
     */
    private val loginRepository = AuthRepository()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        findViewById<AppCompatImageView>(R.id.imageLoginClose).setOnClickListener { onBackPressed() }
        // The listener is registered before either button can start a login, so the manager's
        // results reach this activity.
        SocialLoginManager.getInstance().listener = this
        findViewById<AppCompatTextView>(R.id.textLoginFacebook).setOnClickListener {
            SocialLoginManager.getInstance()
                .login(this, LoginPlatform.FACEBOOK)
        }
        findViewById<AppCompatTextView>(R.id.textLoginGoogle).setOnClickListener {
            SocialLoginManager.getInstance()
                .login(this, LoginPlatform.GOOGLE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every activity result, whatever its requestCode, is handed to the manager after the
        // default handling.
        SocialLoginManager.getInstance().handleActivityResult(requestCode, resultCode, data)
    }

    /**
     * The progress bar stays visible until onAccountReceived or onTokenReceived hides it. A null
     * token throws a NullPointerException at the `!!`.
     */
    override fun onSocialLoginResult(account: SocialAccountInfo, platform: LoginPlatform) {
        findViewById<ProgressBar>(R.id.progressbarLogin).visibility = View.VISIBLE
        when (platform) {
            LoginPlatform.GOOGLE -> loginRepository.signInWithGoogle(account.token!!, this)
            LoginPlatform.FACEBOOK -> loginRepository.signInWithFacebook(account.token!!, this)
        }
    }

    override fun onAccountReceived(myAccount: MyAccount) {
        findViewById<ProgressBar>(R.id.progressbarLogin).visibility = View.GONE
        // commit writes synchronously, so the flag is saved before the account is stored and the
        // screen closes.
        PreferenceManager.getDefaultSharedPreferences(this).edit().run {
            putBoolean("preference_need_show_point_balance", true)
            commit()
        }
        (application as InDelightApplication).account = myAccount
        // The caller receives result code 12 with the account under the "myAccount" extra. Because
        // putExtra accepts MyAccount, it must be Parcelable or Serializable.
        Intent().apply {
            putExtra("myAccount", myAccount)
            setResult(12, this)
        }
        finish()
    }

    /**
     * Does nothing. The progress bar is shown only once a social result arrives, so there is
     * nothing to hide here.
     */
    override fun onLoginDismissed() {

    }

    override fun onTokenReceived(token: String) {
        findViewById<ProgressBar>(R.id.progressbarLogin).visibility = View.GONE
        // The screen stays open. Only onAccountReceived finishes it.
        Toast.makeText(this, token, Toast.LENGTH_SHORT).show()
    }

    override fun onLoginCancelled() {

    }
}

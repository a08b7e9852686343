package com.social.login.callback

import com.jalvavex.indelight2.signin.LoginPlatform
import com.jalvavex.indelight2.signin.SocialAccountInfo

/**
 * What the app hears from SocialLoginManager.
 */
interface SocialLoginListener {

    fun onSocialLoginResult(account: SocialAccountInfo, platform: LoginPlatform)

    fun onLoginDismissed()

    fun onLoginCancelled()
}

package com.social.login.callback

import com.jalvavex.indelight2.signin.LoginPlatform
import com.jalvavex.indelight2.signin.SocialAccountInfo

/**
 * What a sign-in helper reports: the platform's dialog is done and the profile is on its way, the
 * sign-in failed or was cancelled, or the account is filled.
 */
interface LoginListener {

    fun onStarted()

    fun onLoginFailure()

    fun onSocialAccount(account: SocialAccountInfo, platform: LoginPlatform)
}

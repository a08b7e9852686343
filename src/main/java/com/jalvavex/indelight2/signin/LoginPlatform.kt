/*
 * Lists the two platforms that SocialLoginManager.login dispatches to its helpers.
 */
package com.jalvavex.indelight2.signin

enum class LoginPlatform {
    FACEBOOK, GOOGLE
}

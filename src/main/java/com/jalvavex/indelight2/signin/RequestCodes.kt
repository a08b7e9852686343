package com.jalvavex.indelight2.signin

/**
 * Request codes used for google user profile
 */
object RequestCodes {
    /**
     * Google sign in request code.
     */
    val RC_SIGN_IN = 9
}

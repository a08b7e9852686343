package com.jalvavex.indelight2.signin

/**
 * Basic information from social app.
 */
abstract class SocialAccountInfo {

    /**
     * Every field stays null until a helper fills it from a successful sign-in.
     */
    var token: String? = null
    var id: String? = null
    var email: String? = null
    var name: String? = null
    var pictureUrl: String? = null
}

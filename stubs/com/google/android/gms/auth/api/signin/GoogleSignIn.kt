// Stand-in for Google Sign-In's GoogleSignIn and GoogleSignInClient: the run or test answers the sign-in activity with the account.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GoogleSignIn {
    const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    /** Result extras of the sign-in activity; without EXTRA_ID the sign-in counts as cancelled. */
    const val EXTRA_ID = "id"
    const val EXTRA_ID_TOKEN = "idToken"
    const val EXTRA_EMAIL = "email"
    const val EXTRA_DISPLAY_NAME = "displayName"
    const val EXTRA_PHOTO_URL = "photoUrl"
    const val EXTRA_SERVER_AUTH_CODE = "serverAuthCode"

    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient()

    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val id = data?.getStringExtra(EXTRA_ID) ?: return Tasks.forException(ApiException(Status.RESULT_CANCELED))
        // play-services-base's own account class, through its package-private constructor.
        val account = GoogleSignInAccount(
            3, id, data.getStringExtra(EXTRA_ID_TOKEN), data.getStringExtra(EXTRA_EMAIL),
            data.getStringExtra(EXTRA_DISPLAY_NAME), data.getStringExtra(EXTRA_PHOTO_URL)?.let { Uri.parse(it) },
            data.getStringExtra(EXTRA_SERVER_AUTH_CODE), System.currentTimeMillis() / 1000 + 3600, id,
            emptyList(), null, null
        )
        return Tasks.forResult(account)
    }
}

class GoogleSignInClient internal constructor() {
    val signInIntent: Intent
        get() = Intent(GoogleSignIn.ACTION_SIGN_IN)
}

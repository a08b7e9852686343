/*
 * Drives Google sign-in through Play services and copies the chosen account into the inherited
 * SocialAccountInfo fields. signIn must be called first: it builds the sign-in options once and
 * launches the account picker with RequestCodes.RC_SIGN_IN. The activity then passes its result to
 * onActivityResult, which ignores other request codes. A successful result is copied and sent to
 * onSocialAccount, while an ApiException from the task ends in onLoginFailure.
 */
package com.jalvavex.indelight2.signin

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.jalvavex.indelight2.R
import com.social.login.callback.LoginListener

class GoogleLoginHelper(val listener: LoginListener?) : SocialAccountInfo() {

    private var googleSignInOptions: GoogleSignInOptions? = null
    private var serverAuthCode: String? = null

    private val TAG: String = GoogleLoginHelper::class.java.simpleName


    /**
     * Callback on handle activity
     */

    public fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RequestCodes.RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        }
    }


    /**
     * Init google login options, then open user login activity
     */
    fun signIn (activity: AppCompatActivity)
    {
        //if there is no options for google login, we will build it
        if (googleSignInOptions == null)
        {
            // The same web client id is used for the ID token and for the server auth code, and
            // the false flag does not force a code for a refresh token.
            googleSignInOptions = GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(activity.getString(R.string.default_web_client_id))
                .requestEmail()
                .requestServerAuthCode(activity.getString(R.string.default_web_client_id), false)
                .build()
        }
        startSignInIntent (activity)
    }


    private fun startSignInIntent (activity: AppCompatActivity) {
        // The options are non-null here only because signIn builds them before calling this
        // method.
        val signInClient =  GoogleSignIn.getClient(activity, googleSignInOptions!!)
        ActivityCompat.startActivityForResult(activity, signInClient.signInIntent , RequestCodes.RC_SIGN_IN, null)
    }


    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // getResult throws ApiException when the task failed, which sends control to the catch
            // block before any field is changed.
            val account = completedTask.getResult(ApiException::class.java)

            name = account?.displayName
            email = account?.email
            pictureUrl = account?.photoUrl?.toString()
            id = account?.id
            // token holds the ID token; the server auth code goes to the private serverAuthCode field.
            token = account?.idToken
            serverAuthCode = account?.serverAuthCode


            listener?.onSocialAccount(this, LoginPlatform.GOOGLE)


        } catch (e: ApiException) {
            // sign-in failed or was cancelled
            listener?.onLoginFailure()
        }

    }

}

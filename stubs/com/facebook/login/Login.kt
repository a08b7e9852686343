// Stand-in for the Facebook SDK's LoginManager and LoginResult: the run or test answers the login activity with the token and profile.
package com.facebook.login

import android.app.Activity
import android.content.Intent
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import org.json.JSONObject

class LoginResult(val accessToken: AccessToken)

class LoginManager private constructor() {

    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        callbackManager.register(REQUEST_CODE) { resultCode, data -> onLoginResult(resultCode, data, callback) }
    }

    /** Starts the login activity for result; its answer goes through the CallbackManager. */
    fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>) {
        val intent = Intent(ACTION_LOGIN).putStringArrayListExtra(EXTRA_PERMISSIONS, ArrayList(permissions))
        activity.startActivityForResult(intent, REQUEST_CODE)
    }

    private fun onLoginResult(resultCode: Int, data: Intent?, callback: FacebookCallback<LoginResult>) {
        val token = data?.getStringExtra(EXTRA_ACCESS_TOKEN)
        when {
            resultCode == Activity.RESULT_CANCELED -> callback.onCancel()
            token == null -> callback.onError(FacebookException("the login result has no access token"))
            else -> {
                val accessToken = AccessToken(token, data.getStringExtra(EXTRA_PROFILE)?.let { JSONObject(it) })
                AccessToken.setCurrentAccessToken(accessToken)
                callback.onSuccess(LoginResult(accessToken))
            }
        }
    }

    companion object {
        const val REQUEST_CODE = 0xface
        const val ACTION_LOGIN = "com.facebook.login.LOGIN"
        const val EXTRA_PERMISSIONS = "permissions"
        /** Result extras: the access token, and the JSON of the Graph "me" profile (id, name, email, picture.data.url). */
        const val EXTRA_ACCESS_TOKEN = "access_token"
        const val EXTRA_PROFILE = "profile"

        private val instance = LoginManager()

        @JvmStatic
        fun getInstance() = instance
    }
}

// Stand-in for the Facebook SDK's core types: AccessToken, CallbackManager, FacebookCallback, FacebookException, GraphRequest.
package com.facebook

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

/** The token of a sign-in, and the profile that the sign-in's result gave for the Graph "me" request. */
class AccessToken(val token: String, internal val profile: JSONObject?) {
    companion object {
        private var current: AccessToken? = null

        @JvmStatic
        fun getCurrentAccessToken(): AccessToken = current ?: throw FacebookException("no one is signed in")

        @JvmStatic
        fun setCurrentAccessToken(accessToken: AccessToken?) {
            current = accessToken
        }
    }
}

class CallbackManager private constructor() {
    private val handlers = HashMap<Int, (Int, Intent?) -> Unit>()

    internal fun register(requestCode: Int, handler: (resultCode: Int, data: Intent?) -> Unit) {
        handlers[requestCode] = handler
    }

    /** Hands the result to what was registered for its request code; false when nothing was. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val handler = handlers[requestCode] ?: return false
        handler(resultCode, data)
        return true
    }

    object Factory {
        fun create() = CallbackManager()
    }
}

interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT?)

    fun onCancel()

    fun onError(error: FacebookException?)
}

class FacebookException(message: String) : RuntimeException(message)

class GraphResponse(val jsonObject: JSONObject?)

/** Answers the "me" request with the profile its token carries, on the main thread after the caller returns. */
class GraphRequest private constructor(private val accessToken: AccessToken, private val callback: GraphJSONObjectCallback) {
    var parameters = Bundle()

    fun executeAsync() {
        Handler(Looper.getMainLooper()).post {
            callback.onCompleted(accessToken.profile, GraphResponse(accessToken.profile))
        }
    }

    fun interface GraphJSONObjectCallback {
        fun onCompleted(obj: JSONObject?, response: GraphResponse?)
    }

    companion object {
        @JvmStatic
        fun newMeRequest(accessToken: AccessToken, callback: GraphJSONObjectCallback) = GraphRequest(accessToken, callback)
    }
}

/*
 * Runs Facebook login through the SDK's LoginManager and then reads the user's profile with a
 * Graph "me" request into the inherited SocialAccountInfo fields. The constructor registers this
 * object as the login callback, so the hosting activity must forward its results through
 * onActivityResult for onSuccess, onCancel or onError to fire. On success the profile request
 * starts and listener.onStarted is called at once. The Graph reply later fills the inherited
 * fields and hands this object to onSocialAccount. Cancel, SDK errors and a null Graph reply each
 * end in onLoginFailure.
 */
package com.jalvavex.indelight2.signin

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.social.login.callback.LoginListener
import com.social.login.facebook.permission.FacebookPermissions
import org.json.JSONException

class FacebookLoginHelper(val listener: LoginListener?) : SocialAccountInfo(), FacebookCallback<LoginResult> {

    private val callbackManager: CallbackManager

    init {
        callbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance().registerCallback(callbackManager, this)
    }

    override fun onSuccess(result: LoginResult?) {
        handleLoginResult(result)
    }

    override fun onCancel() {
        listener?.onLoginFailure()
    }

    override fun onError(error: FacebookException?) {
        listener?.onLoginFailure()
    }

    public fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    fun handleLoginResult(loginResult: LoginResult?) {
        // The login result itself is not read; the profile request takes its token from
        // AccessToken.getCurrentAccessToken instead.
        fetchUserProfile()
        listener?.onStarted()
    }

    fun login(activity: Activity) {
        LoginManager.getInstance().logInWithReadPermissions(activity, FACEBOOK_PERMISSIONS)
    }


    fun fetchUserProfile() {

        val graphRequestCallback = GraphRequest.GraphJSONObjectCallback { resObj, _ ->
            if (resObj == null) {
                // A failed profile request ends the login as a failure.
                listener?.onLoginFailure()
                return@GraphJSONObjectCallback
            }

            token = AccessToken.getCurrentAccessToken().token
            try {
                email = resObj.optString("email")
                if (resObj.has("id")) {
                    id = resObj.getString("id")
                }

                if (resObj.has("name")) {
                    name = resObj.getString("name")
                }
                if (resObj.has("picture")) {
                    pictureUrl = resObj.getJSONObject("picture").getJSONObject("data").getString("url")
                }
            } catch (e: JSONException) {
                e.printStackTrace()

            } finally {
                // Runs even after a JSONException, so the listener can receive an account with
                // only some fields set, for example an id and email but no picture.
                listener?.onSocialAccount(this@FacebookLoginHelper, LoginPlatform.FACEBOOK)
            }

        }
        val graphRequest: GraphRequest = GraphRequest.newMeRequest(
            AccessToken.getCurrentAccessToken(),
            graphRequestCallback
        )

        val bundle: Bundle = Bundle()
        // The Graph request takes a comma-separated field list, and its order follows the hash
        // set's iteration order.
        bundle.putString("fields", joinIterator(profileFields.iterator(), ","))

        graphRequest.parameters = bundle
        graphRequest.executeAsync()


    }


    /**
     * Joins the elements' string forms with the separator. Null elements add nothing between
     * separators, so a, null, b gives "a,,b". One element gives its string alone, and an empty
     * iterator gives "".
     */
    private fun joinIterator(iterator: Iterator<*>?, separator: String): String? {
        // handle null, zero and one elements before building a buffer
        if (iterator == null) {
            return null
        }
        return if (!iterator.hasNext()) {
            ""
        } else {
            val first = iterator.next()
            if (!iterator.hasNext()) {
                first?.toString() ?: ""
            } else {

                // two or more elements
                val buf = StringBuilder(256)
                if (first != null) {
                    buf.append(first)
                }
                while (iterator.hasNext()) {
                    buf.append(separator)
                    val obj = iterator.next()
                    if (obj != null) {
                        buf.append(obj)
                    }
                }
                buf.toString()
            }
        }
    }

    companion object {
        private val TAG = FacebookLoginHelper::class.java.simpleName
        private val FACEBOOK_PERMISSIONS =  listOf<String>(
            FacebookPermissions.publicProfile(),
            FacebookPermissions.email(),
            FacebookPermissions.userFriends(),
            FacebookPermissions.userBirthday()
        )

        /**
         * The getter builds a new set on every read. These names become the Graph fields
         * requested, separate from the read permissions asked for at login.
         */
        private val profileFields: Set<String>
            get() {
                return hashSetOf(FacebookPermissions.userLikes(), FacebookPermissions.userGender(),
                    FacebookPermissions.email(),"birthday", FacebookPermissions.userHometown())
            }
    }
}

/*
 * Exchanges a Facebook or Google access token for a server session and then loads the signed-in
 * user's full profile. Each sign-in posts a JSON body holding the token. A 201 reply is parsed
 * into a MyAccount carrying the returned jwt, which fetchUserSelfData sends to load user data,
 * apply it with applyJson and pass the finished account to onAccountReceived. refreshToken takes
 * the same fetch path after swapping in a new jwt. Failures reach the caller as message strings
 * through onTokenReceived.
 */
package com.jalvavex.indelight2.data.auth

import com.jalvavex.indelight2.data.ApiConfig
import com.jalvavex.indelight2.data.api.AuthApi
import com.jalvavex.indelight2.data.api.UserApi
import com.jalvavex.indelight2.data.auth.callback.AccountCallback
import com.jalvavex.indelight2.entities.MyAccount
import com.jalvavex.indelight2.utils.AppLog
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import org.json.JSONObject
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class AuthRepository {

    private val authApi: AuthApi

    private val userApi: UserApi

    /**
     * Both API proxies share this client, and the scalars converter makes request and response
     * bodies plain strings, which is why every method builds and parses JSON by hand.
     */
    init {
        // one Retrofit instance serves both APIs
        val retrofit = Retrofit.Builder()
            .baseUrl(ApiConfig.baseUrl)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(ScalarsConverterFactory.create())
            .client(OkHttpClient())
            .build()
        authApi = retrofit.create(AuthApi::class.java)
        userApi = retrofit.create(UserApi::class.java)
    }

    fun signInWithFacebook(accessToken: String, callback: AccountCallback) {
        val jsonAuthObject = JSONObject()
        jsonAuthObject.put("token", accessToken)
        val json = jsonAuthObject.toString()
        authApi.signinWithFacebook(json)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // A JSON error thrown while handling the response inside this lambda is routed
                    // by RxJava to the error lambda below, so it also surfaces as "Server error."
                    handleAuthResponse(it, callback)
                }, {
                    callback.onTokenReceived("Server error.")
                }
            )
    }

    fun signInWithGoogle(accessToken: String, callback: AccountCallback) {
        val jsonAuthObject = JSONObject()
        jsonAuthObject.put("token", accessToken)
        val json = jsonAuthObject.toString()
        authApi.signinWithGoogle(json)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                   handleAuthResponse(it, callback)
                },
                {
                    callback.onTokenReceived("Server error.")
                }
            )
    }

    fun handleAuthResponse(response: Response<String>, callback: AccountCallback) {
        AppLog.debug("SignIn", response.code().toString())
        // Only status 201 counts as a successful sign-in; 200 is reported as an unconfirmed email,
        // and any other code, for example 401, as bad credentials.
        when(response.code()) {
            200 -> {
                callback.onTokenReceived("Email not comfirm!")
            }
            201 -> {
                parseAuthResponse(response.body(), callback)
            }
            else -> {
                callback.onTokenReceived("Invalid username or password.")
            }
        }
    }

    fun parseAuthResponse(authResponse: String?, callback: AccountCallback) {
        val jsonAuthObject = JSONObject(authResponse)
        val jsonObject = jsonAuthObject.getJSONObject("user")
        // The numeric user_id becomes a string, and the jwt is read from the top-level object
        // while the other fields come from the nested "user" object.
        val myAccount = MyAccount(jsonObject.getInt("user_id").toString(), jsonAuthObject.getString("jwt"), jsonObject.getString("name"), jsonObject.getString("email"), jsonObject.getString("remote_avatar_url"))
        myAccount.isLogin = true

        fetchUserSelfData(myAccount, callback).subscribe(
            {

            },
            {
                callback.onTokenReceived("Server error.")
            }
        )
    }

    fun fetchUserSelfData(myAccount: MyAccount, callback: AccountCallback): Observable<Response<String>> {
        // A missing access token is sent as an empty string. doOnNext sits after observeOn, so
        // parsing and onAccountReceived run on the main thread, and a parse error there ends in
        // the caller's error handler.
        return userApi.fetchUserSelfData(myAccount.accessToken ?: "")
            .toObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .doOnNext {
                val userDataJsonObject = JSONObject(it.body())
                val data = userDataJsonObject.getJSONObject("user")
                myAccount.applyJson(data)

                callback.onAccountReceived(myAccount)
            }
    }

    fun refreshToken(myAccount: MyAccount, callback: AccountCallback) {
        val jsonAuthObject = JSONObject()
        jsonAuthObject.put("authorization", myAccount.accessToken)
        val json = jsonAuthObject.toString()
        authApi.refreshToken(json)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .doOnNext {
                // The new jwt replaces the account's token before flatMap runs, so the follow-up
                // profile fetch uses the refreshed value.
                val data = JSONObject(it.body())
                myAccount.accessToken = data.getString("jwt")
            }
            .flatMap {
                fetchUserSelfData(myAccount, callback)
            }
            .subscribe(
                {

                },
                {
                    callback.onTokenReceived("Server error.")
                }
            )
    }
}

/*
 * Fetches and updates the signed-in user's account through one Retrofit interface, building JSON
 * request bodies by hand and reading replies as raw strings. Account data comes back by mutating
 * the given MyAccount with applyJson and handing it to onAccountReceived. Failures come back as a
 * text message through onTokenReceived. updatePoint runs a point upsert and then a refetch, so the
 * callback sees the account as the server holds it after the change.
 */
package com.jalvavex.indelight2.data.auth

import com.jalvavex.indelight2.data.api.UserApi
import com.jalvavex.indelight2.data.auth.callback.AccountCallback
import com.jalvavex.indelight2.data.ApiConfig
import com.jalvavex.indelight2.entities.MyAccount
import com.jalvavex.indelight2.utils.AppLog
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import org.json.JSONObject
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class UserRepository {
    val tag = UserRepository::class.java.simpleName
    private var userApi: UserApi

    init {
        val retrofit = Retrofit.Builder()
            .baseUrl(ApiConfig.baseUrl)
            .addCallAdapterFactory(
                RxJava2CallAdapterFactory.create()
            )
            .addConverterFactory(ScalarsConverterFactory.create())
            .client(OkHttpClient())
            .build()

        userApi = retrofit.create(UserApi::class.java)
    }

    /**
     * Results arrive only through the callback; a failure arrives as the message "Server error.".
     */
    fun fetchSelfData(myAccount: MyAccount, callback: AccountCallback) {
        // Subscribing here starts the request; the error consumer also catches the exception from
        // doOnSuccess, so a reply without "user" likewise ends in "Server error.".
        requestSelfData(myAccount, callback).subscribe(
            UserSelfDataIgnoreCallback,
            Consumer { callback.onTokenReceived("Server error.") }
        )
    }

    private fun requestSelfData(myAccount: MyAccount, listener: AccountCallback): Single<Response<String>>{
        // A null accessToken is sent as an empty string instead of failing before the request.
        return userApi.fetchUserSelfData(myAccount.accessToken ?: "")
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .doOnSuccess(Consumer{
                // The reply must hold a "user" object. Otherwise this throws before applyJson, and
                // onAccountReceived is not called.
                val data = JSONObject(it.body())
                val dataJson = data.getJSONObject("user")
                myAccount.applyJson(dataJson)
                listener.onAccountReceived(myAccount)
            })
    }

    fun requestFillQuestion(myAccount: MyAccount): Single<Response<String>> {
        val jsonObject = JSONObject()
        // org.json drops a key whose value is put as null, so a null accessToken leaves the body
        // without "authorization".
        jsonObject.put("authorization", myAccount.accessToken)
        val jsonString = jsonObject.toString()
        return userApi.fillQuestion(
            jsonString
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
    }

    /**
     * The success work happens in requestSelfData's doOnSuccess, so this consumer has nothing left
     * to do.
     */
    object UserSelfDataIgnoreCallback : Consumer<Response<String>> {
        override fun accept(data: Response<String>?) {
        }
    }

    fun updatePoint(myAccount: MyAccount, point: Int, callback: AccountCallback) {
        // The upsert reply is not checked: any HTTP status reaches flatMap, and the callback gets
        // the refetched account. A failure of either request reaches the callback as a message.
        requestUpsertPoint(myAccount, point).flatMap {
            requestSelfData(myAccount, callback)
        }.subscribe( UpsertPointIgnoreCallback, Consumer { callback.onTokenReceived("Server error.") })

    }


    private fun requestUpsertPoint(myAccount: MyAccount, point: Int): Single<Response<String>> {
        val jsonObject = JSONObject()
        jsonObject.put("authorization", myAccount.accessToken)
        // Example: point 5 with token "abc" gives {"authorization":"abc","point":5}.
        jsonObject.put("point", point)
        val jsonString = jsonObject.toString()
        return userApi.upsertPoint(
            jsonString
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
    }

    /**
     * Subscribes immediately and returns nothing: the reply body is only logged and any failure is
     * swallowed, so callers cannot tell whether registration took effect.
     */
    fun registerDevice(token: String, authorization: String) {
        val jsonObject = JSONObject()
        jsonObject.put("way", 1)
        jsonObject.put("device_token", token)
        jsonObject.put("authorization", authorization)
        userApi.registerDevice(
            jsonObject.toString()
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(Consumer{
                AppLog.debug(tag, "${it.body()}")
            }, RegisterDeviceErrorIgnoreCallback)

    }

    object RegisterDeviceErrorIgnoreCallback : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
        }
    }

    object UpsertPointIgnoreCallback : Consumer<Response<String>> {
        override fun accept(t: Response<String>) {
        }
    }
}

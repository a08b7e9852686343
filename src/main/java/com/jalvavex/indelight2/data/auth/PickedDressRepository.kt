/*
 * Wraps the picked-dress REST interface in RxJava chains. Each request runs on the io scheduler
 * and delivers its result on the Android main thread. Methods that take a callback subscribe
 * themselves and report through that callback. Methods that return a Single do nothing until the
 * caller subscribes. Bodies for the like and hide toggles come from buildRequestJson as JSON text,
 * because the scalars converter sends and receives raw strings.
 */
package com.jalvavex.indelight2.data.auth

import com.jalvavex.indelight2.data.api.PickedDressApi
import com.jalvavex.indelight2.data.auth.callback.ActionCallback
import com.jalvavex.indelight2.data.auth.callback.PickPhotoListCallback
import com.jalvavex.indelight2.data.ApiConfig
import com.jalvavex.indelight2.entities.PickPhoto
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

class PickedDressRepository {
    private val tag = PickedDressRepository::class.java.simpleName
    /**
     * Built once per repository instance with its own OkHttpClient; every reply arrives as a
     * String and is parsed by hand with org.json.
     */
    private val pickedDressApi: PickedDressApi = Retrofit.Builder()
        .baseUrl(ApiConfig.baseUrl)
        .addCallAdapterFactory(
            RxJava2CallAdapterFactory
                .create()
        )
        .addConverterFactory(ScalarsConverterFactory.create())
        .client(OkHttpClient())
        .build()
        .create(PickedDressApi::class.java)


    /**
     * Parses the "entries" array of the reply into PickPhoto objects in server order and hands
     * them to onPhotosLoaded; an empty array yields an empty list.
     */
    fun fetchMyPickedDresses(auth: String, page:Int, pageSize:Int, pickedDressApiCallback: PickPhotoListCallback) {
        pickedDressApi.fetchMyPickedDressList(auth,page, pageSize)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess(Consumer { response->
                val result = response.body()
                val error = response.errorBody()?.string()
                val msg = response.message()
                val code = response.code()
                AppLog.debug(tag, "$result err: $error msg: $msg code: $code")
                val photoList = ArrayList<PickPhoto>()
                // If the body is not a JSON object or has no "entries" key, this throws; the
                // exception goes to the error consumer, so onPhotosLoaded is skipped and
                // onFinished runs instead.
                val entriesJsonArray = JSONObject(result).getJSONArray("entries")
                for (i in 0 until entriesJsonArray.length()) {
                    val itemJsonObj = entriesJsonArray.getJSONObject(i)
                    val photo = PickPhoto(itemJsonObj)
                    photoList.add(photo)
                }
                pickedDressApiCallback.onPhotosLoaded(photoList)
            })
            .subscribe(
                ResponseIgnoreCallback,
                Consumer {
                    // onFinished is reached only on this error path; a successful load ends with
                    // onPhotosLoaded alone.
                    pickedDressApiCallback.onFinished()
                })
    }

    fun fetchDressIfTried(id: Int, auth:String, checkTriedDressCallback: ActionCallback
    ) {
        checkTried(id, auth, checkTriedDressCallback)
            .flatMap {
            fetchPickedDressById(id.toString())
        }.subscribe(Consumer { response->
                val result = response.body()
                AppLog.debug(tag, "$result")
            }, ErrorIgnoreCallback)
    }

    /**
     * A body of "true" in any letter case, such as "True", calls onError; anything else, including
     * "false" or a null body, calls onComplete. The Single is returned unsubscribed, so the
     * callback fires only once the caller or fetchDressIfTried subscribes.
     */
    fun checkTried(id: Int, auth: String, checkTriedDressCallback: ActionCallback): Single<Response<String>> {
        return pickedDressApi.checkTried(id, auth)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess(Consumer { response->
                val result = response.body()
                AppLog.debug(tag, "$result")
                if (result?.toBoolean() == true){
                    checkTriedDressCallback.onError()
                }else{
                    checkTriedDressCallback.onComplete()
                }
            })

    }
    fun fetchPickedDressById(id: String): Single<Response<String>> {
        return pickedDressApi.fetchPickedDressById(id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess(Consumer { response->
                val result = response.body()
                AppLog.debug(tag, "$result")
            })
    }


    /**
     * All success work already happened in doOnSuccess, so this consumer only completes the
     * subscription.
     */
    object ResponseIgnoreCallback : Consumer<Response<String>> {
        override fun accept(t: Response<String>?) {
        }
    }

    /**
     * Swallows errors, so a failed request ends silently and never reaches RxJava's global error
     * handler.
     */
    object ErrorIgnoreCallback : Consumer<Throwable> {
        override fun accept(t: Throwable?) {
        }
    }


    fun switchLike(pickedDressId:Int, accessToken: String): Single<Response<String>> {
        return pickedDressApi.switchLike(
            buildRequestJson(
                pickedDressId,
                accessToken
            ).toString()
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun switchHide(pickedDressId:Int,accessToken:String): Single<Response<String>> {
        return pickedDressApi.switchHide(
            buildRequestJson(
                pickedDressId,
                accessToken
            ).toString()
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Example: id 7 with token "abc" gives {"picked_dress_id":7,"authorization":"abc"}, which
     * switchLike and switchHide send as text.
     */
    fun buildRequestJson(pickedDressId: Int, accessToken: String): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("picked_dress_id", pickedDressId)
        jsonObject.put("authorization", accessToken)
        return jsonObject
    }
}

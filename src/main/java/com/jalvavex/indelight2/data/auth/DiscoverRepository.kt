/*
 * Loads one page of the discover feed and turns each element of the reply's "entries" array into a
 * Dress. The repository builds its own Retrofit client with string bodies. Parsing happens in
 * doOnNext on the main thread, and the finished list goes to onDressesLoaded. A failed request or
 * a body that does not parse ends in the error lambda, which logs the error and calls onStarted
 * instead.
 */
package com.jalvavex.indelight2.data.auth

import com.jalvavex.indelight2.data.ApiConfig
import com.jalvavex.indelight2.data.api.DiscoverApi
import com.jalvavex.indelight2.data.auth.callback.DressListCallback
import com.jalvavex.indelight2.data.model.Dress
import com.jalvavex.indelight2.utils.AppLog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class DiscoverRepository {

    private val discoverApi: DiscoverApi = Retrofit.Builder()
        .baseUrl(ApiConfig.baseUrl)
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .addConverterFactory(ScalarsConverterFactory.create())
        .client(OkHttpClient())
        .build()
        .create(DiscoverApi::class.java)

    fun fetchDiscoverList(currentPage: Int, countPerPage: Int, callback: DressListCallback?) {
        discoverApi.fetchDiscoverList(currentPage, countPerPage)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext {
                // Entries are added in array order, so the list keeps the server's ordering; an
                // empty array yields an empty list that is still delivered.
                val list = ArrayList<Dress>()
                val entriesArr = JSONObject(it.body()).getJSONArray("entries")
                for(index in 0 until entriesArr.length()) {
                    val dressObject = entriesArr.getJSONObject(index)
                    list.add(Dress(dressObject))
                }
                callback?.onDressesLoaded(list)
            }
            .subscribe(
                {
                    AppLog.verbose("Success", "Success: $it")
                },
                {
                    AppLog.verbose("Error", "error: $it")
                    callback?.onStarted()
                }
            )
    }
}

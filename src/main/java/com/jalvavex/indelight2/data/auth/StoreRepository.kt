/*
 * Loads a page of stores near the device in two requests. An IP lookup first yields a latitude and
 * longitude, then the store API is asked for stores around that point. Both APIs share one
 * Retrofit instance, and each request runs on the io scheduler with results on the main thread.
 * The caller hears only of success, through onStoresLoaded, because every failure is dropped.
 */
package com.jalvavex.indelight2.data.auth

import com.jalvavex.indelight2.data.api.IpApi
import com.jalvavex.indelight2.data.api.StoreApi
import com.jalvavex.indelight2.data.auth.callback.StoreListCallback
import com.jalvavex.indelight2.data.ApiConfig
import com.jalvavex.indelight2.entities.Position
import com.jalvavex.indelight2.entities.Store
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

class StoreRepository {
    private val storeApi: StoreApi
    private val ipApi: IpApi

    init {
        val retrofit = Retrofit.Builder()
            .baseUrl(ApiConfig.baseUrl)
            .addCallAdapterFactory(
                RxJava2CallAdapterFactory.create()
            )
            .addConverterFactory(ScalarsConverterFactory.create())
            .client(OkHttpClient())
            .build()

        storeApi = retrofit.create(StoreApi::class.java)
        ipApi = retrofit.create(IpApi::class.java)
    }

    fun fetchStores(page:Int, pageSize:Int, callback: StoreListCallback) {
        // Look up the position from the IP service first, then load the stores for it
        fetchIp().flatMap { response ->
            val jsonObject = JSONObject(response.body())
            // The IP reply must carry numeric "lat" and "lon"; a missing key throws, the chain
            // ends in StoreErrorIgnoreCallback, and the callback is never called.
            val position = Position(jsonObject.getDouble("lat"), jsonObject.getDouble("lon"))
            fetchStore(position,page, pageSize)
        }.doOnSuccess(Consumer { response ->
            val stringData = response.body()
            // Stores keep the order of the "entries" array; an empty array still calls
            // onStoresLoaded, with an empty list.
            val entries = JSONObject(stringData).getJSONArray("entries")
            val stores = ArrayList<Store>()
            for (i in 0 until entries.length()) {
                val storeJson = entries.getJSONObject(i)
                val store = Store(storeJson)
                stores.add(store)
            }
            callback.onStoresLoaded(stores)
        }).subscribe(
            StoreResponseIgnoreCallback,
            StoreErrorIgnoreCallback
        )
    }


    /**
     * Passes latitude, longitude, page and pageSize to the store endpoint, with io and main-thread
     * scheduling applied here rather than in fetchStores.
     */
    private fun fetchStore(position: Position,page:Int, pageSize:Int): Single<Response<String>> {
        return storeApi.fetchStore(
            position.latitude,
            position.longitude,
            page,
            pageSize
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    }

    private fun fetchIp(): Single<Response<String>> {
        return ipApi.fetchIp()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    }

    object StoreResponseIgnoreCallback : Consumer<Response<String>> {
        override fun accept(t: Response<String>?) {
        }
    }

    /**
     * Receives any failure of either request or of parsing, so fetchStores gives its caller no
     * signal when loading fails.
     */
    object StoreErrorIgnoreCallback : Consumer<Throwable> {
        override fun accept(t: Throwable?) {
        }
    }
}

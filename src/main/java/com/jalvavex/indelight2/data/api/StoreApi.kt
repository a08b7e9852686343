/*
 * Retrofit endpoint that pages through stores, sending latitude, longitude, page and page size as
 * query parameters.
 */
package com.jalvavex.indelight2.data.api

import io.reactivex.Single
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface StoreApi {

    @GET("api/store")
    fun fetchStore(@Query("lat") lat: Double,
                   @Query("lng") lng: Double,
                   @Query("page") page: Int,
                   @Query("page_size") pageSize: Int) : Single<Response<String>>
}

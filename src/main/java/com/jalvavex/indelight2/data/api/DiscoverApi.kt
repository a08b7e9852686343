/*
 * Retrofit endpoint that fetches one page of the dress sequence list, with the page number and
 * page size sent as query parameters.
 */
package com.jalvavex.indelight2.data.api

import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface DiscoverApi {

    @GET("api/dress/sequence_list")
    fun fetchDiscoverList(@Query("page") page: Int,
                          @Query("page_size") pageSize: Int) : Observable<Response<String>>
}

/*
 * Retrofit endpoint for the caller's IP details; its absolute URL overrides any base URL.
 */
package com.jalvavex.indelight2.data.api

import io.reactivex.Single
import retrofit2.Response
import retrofit2.http.GET

interface IpApi {

    @GET("http://ip-api.com/json")
    fun fetchIp() : Single<Response<String>>
}

package com.jalvavex.indelight2.data.api

import a.b.i
import retrofit2.Response
import retrofit2.http.GET

interface IpApi {

    /**
     * An absolute URL, so Retrofit ignores the base URL for this call.
     */
    @GET("http://ip-api.com/json")
    fun fetchIp() : i<Response<String>>
}

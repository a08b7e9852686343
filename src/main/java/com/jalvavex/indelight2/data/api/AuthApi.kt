/*
 * Retrofit endpoints that post a raw JSON string to refresh a token or to log in through Google or
 * Facebook.
 */
package com.jalvavex.indelight2.data.api

import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface AuthApi {

    @Headers("Content-Type: application/json")
    @POST("api/auth/refresh_token")
    fun refreshToken(@Body jsonObject: String) : Observable<Response<String>>

    /**
     * With a leading slash this path resolves from the host root and drops any path in the base
     * URL, while refresh_token resolves relative to it.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/auth/google_login")
    fun signinWithGoogle(@Body jsonObject: String) : Observable<Response<String>>

    @Headers("Content-Type: application/json")
    @POST("/api/auth/fb_login")
    fun signinWithFacebook(@Body jsonObject: String) : Observable<Response<String>>
}

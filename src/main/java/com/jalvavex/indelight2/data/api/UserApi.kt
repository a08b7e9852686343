/*
 * Retrofit endpoints for the user: a token-authorized GET of the caller's own data, plus
 * JSON-string posts that upsert a point, register a device and record a filled question.
 */
package com.jalvavex.indelight2.data.api

import io.reactivex.Single
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface UserApi {

    /**
     * The token is sent as an authorization query parameter, not as a header.
     */
    @GET("api/user/self")
    fun fetchUserSelfData(@Query("authorization") token: String): Single<Response<String>>

    @Headers("Content-Type: application/json")
    @POST("api/user/upsert_point")
    fun upsertPoint(@Body jsonObject: String): Single<Response<String>>

    @Headers("Content-Type: application/json")
    @POST("api/user/register_device")
    fun registerDevice(@Body jsonObject: String): Single<Response<String>>

    @Headers("Content-Type: application/json")
    @POST("api/user/filled_question")
    fun fillQuestion(@Body jsonObject: String): Single<Response<String>>
}

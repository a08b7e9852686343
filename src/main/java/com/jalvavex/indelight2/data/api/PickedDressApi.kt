/*
 * Retrofit endpoints for picked dresses: JSON-string posts toggle hide and like, GETs check
 * whether a dress was tried and page the caller's own picks, and multipart posts create or merge a
 * pick. Each returns a Single of the raw Response, so a non-2xx status arrives as a success value
 * to inspect.
 */
package com.jalvavex.indelight2.data.api

import io.reactivex.Single
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface PickedDressApi {

    @Headers("Content-Type: application/json")
    @POST("api/picked_dress/hide_or_dishide")
    fun switchHide(@Body jsonObject: String): Single<Response<String>>

    @Headers("Content-Type: application/json")
    @POST("api/picked_dress/like_or_dislike")
    fun switchLike(@Body jsonObject: String): Single<Response<String>>

    /**
     * The token is sent as a query parameter named authorization, so it appears in the request
     * URL.
     */
    @GET("api/picked_dress/is_tried_dress")
    fun checkTried(@Query("dress_id") dressId: Int,
                    @Query("authorization") token: String): Single<Response<String>>

    @GET("api/picked_dress/own")
    fun fetchMyPickedDressList(@Query("authorization") token: String,
                               @Query("page") page: Int,
                               @Query("page_size") pageSize: Int) : Single<Response<String>>

    /**
     * The body's parts must be separated by the boundary fixed in this header, because the server
     * reads that header to split them.
     */
    @Headers("Content-Type: multipart/form-data; boundary=----WebKitFormBoundary7MA4YWxkTrZu0gW")
    @POST("api/picked_dress/merge_new_theme")
    fun mergepickDress(@Body requestBody: RequestBody) : Single<Response<String>>

    @Headers("Content-Type: multipart/form-data; boundary=----WebKitFormBoundary7MA4YWxkTrZu0gW")
    @POST("api/picked_dress")
    fun pickDress(@Body requestBody: RequestBody) : Single<Response<String>>

    @GET("api/picked_dress/{id}")
    fun fetchPickedDressById(@Path("id") id: String) : Single<Response<String>>

}

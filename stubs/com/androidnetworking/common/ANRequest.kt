// Stand-in for Fast Android Networking's ANRequest (not served): a multipart POST sent through OkHttp.
package com.androidnetworking.common

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.OkHttpResponseAndStringRequestListener
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.io.File
import java.io.IOException
import java.net.URLConnection
import java.util.concurrent.Executor

class ANRequest private constructor(private val url: String, private val executor: Executor?, private val body: MultipartBody) {

    /** Sends the request on the executor; a 2xx answer goes to onResponse, any other answer or a failure to onError. */
    fun getAsOkHttpResponseAndString(listener: OkHttpResponseAndStringRequestListener) {
        (executor ?: Executor { Thread(it).start() }).execute {
            try {
                client.newCall(Request.Builder().url(url).post(body).build()).execute().use { response ->
                    val text = response.body()?.string() ?: ""
                    if (response.isSuccessful) listener.onResponse(response, text)
                    else listener.onError(ANError(text, "HTTP ${response.code()}"))
                }
            } catch (e: IOException) {
                listener.onError(ANError("", e.toString(), e))
            }
        }
    }

    class MultiPartBuilder(private val url: String) {
        private var executor: Executor? = null
        private val parts = MultipartBody.Builder().setType(MultipartBody.FORM)

        fun setExecutor(executor: Executor): MultiPartBuilder = apply { this.executor = executor }

        fun addMultipartFile(key: String, file: File): MultiPartBuilder = apply {
            val type = URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
            parts.addFormDataPart(key, file.name, RequestBody.create(MediaType.parse(type), file))
        }

        /** A null value sends no part. */
        fun addMultipartParameter(key: String, value: String?): MultiPartBuilder = apply {
            if (value != null) parts.addFormDataPart(key, value)
        }

        fun build(): ANRequest = ANRequest(url, executor, parts.build())
    }

    companion object {
        private val client = OkHttpClient()
    }
}

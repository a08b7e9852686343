// Stand-in for Fast Android Networking's OkHttpResponseAndStringRequestListener (not served).
package com.androidnetworking.interfaces

import com.androidnetworking.error.ANError
import okhttp3.Response

interface OkHttpResponseAndStringRequestListener {
    fun onResponse(okHttpResponse: Response?, response: String?)

    fun onError(anError: ANError)
}

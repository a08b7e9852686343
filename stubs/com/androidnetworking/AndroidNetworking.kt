// Stand-in for Fast Android Networking's AndroidNetworking (not served): the multipart upload entry point.
package com.androidnetworking

import com.androidnetworking.common.ANRequest

object AndroidNetworking {

    @JvmStatic
    fun upload(url: String): ANRequest.MultiPartBuilder = ANRequest.MultiPartBuilder(url)
}

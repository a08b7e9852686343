// Stand-in for Fast Android Networking's ANError (not served): a failed request with the server's answer.
package com.androidnetworking.error

/** errorBody is the body of a non-2xx answer, empty when no answer came. */
class ANError(val errorBody: String, message: String, cause: Throwable? = null) : Exception(message, cause)

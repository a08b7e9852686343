/*
 * Wraps android.util.Log and prefixes each tag with "AppLog/". While DEBUG is false, all three
 * methods return without logging.
 */
package com.jalvavex.indelight2.utils

import android.util.Log

/**
 * Application logs
 */
object AppLog {

    /**
     * Acts as the single switch: setting it to true turns on verbose, debug and warning output
     * together.
     */
    private val DEBUG = false
    private val TAG_PREFIX = AppLog::class.java.simpleName + "/"

    @JvmStatic
    fun verbose(tag: String, msg: String) {
        if (DEBUG) Log.v(TAG_PREFIX + tag, msg)
    }

    @JvmStatic
    fun debug(tag: String, msg: String) {
        if (DEBUG) Log.d(TAG_PREFIX + tag, msg)
    }

    @JvmStatic
    fun warning(tag: String, msg: String, tr: Throwable) {
        if (DEBUG) Log.w(TAG_PREFIX + tag, msg, tr)
    }

}

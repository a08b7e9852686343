package com.jalvavex.indelight2.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri

/**
 * Opens the page with any app that views it, for devices without a Custom Tabs browser.
 */
class CustomTabsFallback {
    fun openUri(activity: Activity, uri: Uri) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }
}

package com.jalvavex.indelight2.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent

/**
 * Opens a page in a browser that supports Custom Tabs; when none is installed the fallback opens it.
 */
object CustomTabsHelper {
    private const val ACTION_CUSTOM_TABS_SERVICE = "android.support.customtabs.action.CustomTabsService"

    fun launch(activity: Activity, customTabsIntent: CustomTabsIntent, uri: Uri, fallback: CustomTabsFallback?) {
        // A browser supports Custom Tabs when it handles the Custom Tabs service action.
        val packageName = activity.packageManager.queryIntentServices(Intent(ACTION_CUSTOM_TABS_SERVICE), 0)
            .firstOrNull()?.serviceInfo?.packageName
        if (packageName == null) {
            fallback?.openUri(activity, uri)
        } else {
            customTabsIntent.intent.setPackage(packageName)
            customTabsIntent.launchUrl(activity, uri)
        }
    }
}

/*
 * Helpers that take an activity and start outside screens from it: the public DCIM photo folder
 * path named after the app, a web page in a Custom Tab tinted with colorPrimary, and a Facebook
 * page in the Facebook app or the browser. Each launch uses the given activity as its context.
 */
package com.jalvavex.indelight2.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.widget.Toast
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat

import com.jalvavex.indelight2.R

/**
 * Returns the full path of the folder to store the photos.
 */
fun getPhotoDirectory(activity: Activity) = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).path + "/" + activity.getString(R.string.app_name) + "/photo"


fun openInCustomTab(activity: Activity, url: String) = with(activity) {
    val builder = CustomTabsIntent.Builder()
    builder.setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary))
    val customTabsIntent = builder.build()
    // Whether any activity can handle the tab intent decides the path: the helper with a fallback,
    // or a direct launch, which tells the user when no app can view the page.
    val activities = packageManager?.queryIntentActivities(customTabsIntent.intent,0)
    // activities is null only when packageManager is, and a null list and an empty one both take
    // the direct launch.
    if ((activities?.size ?: 0) > 0) {
        CustomTabsHelper.launch(this, customTabsIntent, Uri.parse(url), CustomTabsFallback())
    } else try {
        customTabsIntent.launchUrl(this, Uri.parse(url))
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(this, "No app can open this page.", Toast.LENGTH_SHORT).show()
    }
}


fun openFacebookPage(activity: Activity, id: String, name: String) = with(activity) {
    val intent = try {
        // Throws when the Facebook app is not installed, which switches to the web page by name
        // instead of id.
        packageManager.getPackageInfo("com.facebook.katana", 0)
        Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/$id"))
    } catch (e: Exception) {
        Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/$name"))
    }
    startActivity(intent)
}

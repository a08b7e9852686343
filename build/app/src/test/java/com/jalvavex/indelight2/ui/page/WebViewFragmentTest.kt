/*
 * Places WebViewFragment in a plain AppCompatActivity and drives its WebView through Robolectric's
 * shadow. The fields build a new activity and fragment for each test, because JUnit creates a new
 * instance per test method. The progress bar and WebView are taken as the fragment root's first
 * and second children. The tests call the installed WebViewClient and DownloadListener directly,
 * as the WebView engine would, then check the bar, the title, the dialog and the started intents.
 */
package com.jalvavex.indelight2.ui.page

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** WebViewFragment in an activity: page load, progress bar, title, SSL error, download. */
@RunWith(RobolectricTestRunner::class)
class WebViewFragmentTest {
    private val url = "https://example.com/help"
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    /**
     * The fragment reads the URL and the title from the web_url and web_title arguments.
     */
    private val root: ViewGroup = WebViewFragment.newInstance(Bundle().apply {
        putString("web_url", url)
        putString("web_title", "Help")
    }).also { activity.supportFragmentManager.beginTransaction().add(android.R.id.content, it).commitNow() }
        .requireView() as ViewGroup
    /**
     * The casts assume the bar is child 0 and the WebView child 1; any other layout order fails
     * here.
     */
    private val bar = root.getChildAt(0) as ProgressBar
    private val webView = root.getChildAt(1) as WebView
    /**
     * This is the client the fragment installed on its WebView.
     */
    private val client = shadowOf(webView).webViewClient

    @Test
    fun pageLoadsWithItsProgressBarAndTitle() {
        // The URL was already loaded when the view was created.
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.builtInZoomControls && webView.settings.useWideViewPort)
        // The title argument is set on the hosting activity.
        assertEquals("Help", activity.title)
        client.onPageStarted(webView, url, null)
        assertEquals(View.VISIBLE, bar.visibility)
        client.onPageFinished(webView, url)
        assertEquals(View.GONE, bar.visibility)

        // A download becomes an ACTION_VIEW intent for the file's URL, handing the file to another
        // app.
        shadowOf(webView).downloadListener.onDownloadStart("$url/guide.pdf", "", "", "application/pdf", 10)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("$url/guide.pdf"), started.data)
    }

    @Test
    fun sslErrorCancelsHidesTheBarAndAlerts() {
        // Counts cancel calls, so both the automatic cancel and the button's cancel can be seen.
        var cancels = 0
        val handler = object : SslErrorHandler() {
            override fun cancel() { cancels++ }
        }
        client.onPageStarted(webView, url, null)
        client.onReceivedSslError(webView, handler, SslError(SslError.SSL_UNTRUSTED, SslCertificate("a", "b", "c", "d")))
        // The handler is cancelled at once, before any button is pressed.
        assertTrue(cancels > 0)
        assertEquals(View.GONE, bar.visibility)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("The security certificate of this site is not valid.", shadowOf(dialog).message.toString())
        // A baseline is taken so that the button's own cancel is counted on its own.
        val before = cancels
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).apply { assertEquals("Cancel", text.toString()) }.performClick()
        // The main looper is idled so the click's handler runs.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The Cancel button cancels exactly once more.
        assertEquals(before + 1, cancels)
    }
}

/*
 * Shows one web page inside a fragment, taking its URL and title from the arguments bundle and
 * building the view hierarchy in code. A horizontal progress bar sits above the WebView, and the
 * chrome client feeds it load progress. Certificate errors cancel the load and show an alert, and
 * downloads are handed to another app as a view intent.
 */
package com.jalvavex.indelight2.ui.page

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.DownloadListener
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.jalvavex.indelight2.R
import com.jalvavex.indelight2.utils.AppLog
import com.jalvavex.indelight2.utils.WebViewLoadingClient

/**
 * Fragment showing a web page with a loading progress bar.
 */
class WebViewFragment : Fragment() {
    private var url: String? = null
    private var title: String? = null

    /**
     * Both are created in onCreateView, and the clients below read progressBar, so they rely on
     * that method having run.
     */
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar

    companion object Factory {
        /**
         * The bundle becomes the fragment arguments, which Android keeps across fragment
         * re-creation; onCreate reads web_url and web_title from it.
         */
        fun newInstance(bundle: Bundle): WebViewFragment {
            val fragment = WebViewFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            url = it.getString("web_url")
            title = it.getString("web_title")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // The root is a vertical LinearLayout that fills its parent, so the progress bar stacks
        // above the WebView.
        val root = LinearLayout(activity)
        val rootParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        root.layoutParams = rootParams
        root.orientation = LinearLayout.VERTICAL

        val progressParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
        progressBar.layoutParams = progressParams
        // A max of 100 matches the 0 to 100 range that onProgressChanged delivers, so values are
        // assigned without scaling.
        progressBar.max = 100

        webView = WebView(activity)
        val webParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        webView.layoutParams = webParams
        webView.loadUrl(url)
        // Sets a fixed mobile user-agent string, enables zoom with built-in controls and
        // JavaScript, and fits wide pages to the screen through the overview and wide-viewport
        // settings.
        webView.settings.userAgentString = "Mozilla/5.0 (Linux; U; Android 4.0.3; ko-kr; LG-L160L Build/IML74K) AppleWebkit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30"
        webView.settings.setSupportZoom(true)
        webView.settings.builtInZoomControls = true
        webView.settings.javaScriptEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progressBar.progress = newProgress
            }
        }
        // WebViewLoadingClient also receives the progress bar; each override below runs the base
        // behaviour first, then only logs the URL under the WebUrl tag.
        webView.webViewClient = object : WebViewLoadingClient(progressBar) {
            override fun onLoadResource(view: WebView, url: String) {
                super.onLoadResource(view, url)
                AppLog.debug("WebUrl", "url: $url")
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                AppLog.debug("WebUrl", "url: $url")
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                AppLog.debug("WebUrl", "url: $url")
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
            }

            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                super.onReceivedHttpError(view, request, errorResponse)
            }

            // Stops loading and tells the user that the certificate is invalid
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // Cancelling the handler stops this load rather than proceeding, and the bar is
                // hidden because the load ends here.
                super.onReceivedSslError(view, handler, error)
                handler.cancel()
                progressBar.visibility = View.GONE
                // Skipped when no activity is attached, since the dialog needs one as its context.
                activity?.let {
                    val builder = AlertDialog.Builder(it)
                    builder.setMessage(R.string.alert_error_ssl_cert_invalid)
                    builder.setNegativeButton(R.string.alert_error_ssl_cert_cancel,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                handler.cancel()
                            }
                        })
                    val dialog = builder.create()
                    dialog.show()
                }
            }
        }

        webView.setDownloadListener(object : DownloadListener {
            override fun onDownloadStart(
                url: String,
                userAgent: String?,
                contentDisposition: String?,
                mimeType: String?,
                contentLength: Long
            ) {
                // The WebView does not download the file itself; the URL is opened with
                // ACTION_VIEW so another app can handle it.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        })

        root.addView(progressBar)
        root.addView(webView)

        return root
    }

    override fun onResume() {
        super.onResume()
        // Reapplied on every resume, so the host activity shows this page's title whenever the
        // fragment returns.
        activity?.title = title
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}

/*
 * Relays a WebView's page start, finish and offline failures to an optional listener, and decides
 * for each clicked link whether it loads in place or goes to the listener.
 */
package co.valmera.app.ui.common.videostore.webview

import android.graphics.Bitmap
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import utils.NetworkUtils
import utils.ViewUtils

class PageWebViewClient(private val listener: PageListener?) : WebViewClient() {

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        view.visibility = View.VISIBLE
        listener?.onLoadingChanged(true)
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)

        listener?.onLoadingChanged(false)
        ViewUtils.handlePageLoaded(view)
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        super.onReceivedError(view, request, error)

        // Errors while online are left to default handling; only an offline failure ends the
        // loading state and reports an error.
        if (!NetworkUtils.isNetworkAvailable(view.context)) {
            listener?.onLoadingChanged(false)
            listener?.onLoadError()
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // With no listener, null != false holds, so any http or https link loads in place; a
        // scheme such as mailto always takes the else branch.
        if (URLUtil.isNetworkUrl(url) && listener?.isTrustedUrl(url) != false) {
            view.loadUrl(url)
        } else {
            listener?.onExternalUrl(url)
        }
        // Returns true in both branches, so the WebView never navigates on its own.
        return true
    }

    interface PageListener {
        fun onLoadingChanged(isLoading: Boolean)
        fun onLoadError()
        fun onExternalUrl(url: String?)
        /** Whether a page's link may load in the same view; others go to onExternalUrl. */
        fun isTrustedUrl(url: String): Boolean = true
    }
}

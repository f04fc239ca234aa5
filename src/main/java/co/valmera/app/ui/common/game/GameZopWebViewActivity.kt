/*
 * Opens a game address in a WebView and decides, by host, which pages stay inside it. onCreate
 * takes the address from the "EXT_GAME_URL" extra, or from a deeplink's paramOne copied into that
 * extra; without one it shows a toast and finishes. initWebView configures the WebView, then
 * either loads the address or passes it to an external app and finishes. GameZopWebViewClient
 * applies the host rule to every later navigation, sharing isHostOf with the first check.
 * onDestroy clears the cache and destroys the WebView.
 */
package co.valmera.app.ui.common.game

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import utilities.DeeplinkNavigator
import databinding.ActivityGameZopWebViewBinding
import java.net.MalformedURLException
import java.net.URL
import modules.ApplicationModule

class GameZopWebViewActivity : BaseActivity() {

    private lateinit var binding: ActivityGameZopWebViewBinding
    private var gameUrl: String? = null

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGameZopWebViewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A link (SCREEN_GAMES) carries the game's address as its paramOne.
        intent.getParcelableExtra<DeeplinkModel>(DeeplinkNavigator.EXTRA_DEEPLINK)?.paramOne?.let { intent.putExtra("EXT_GAME_URL", it) }

        // putExtra replaces any address already in the extra, so a deeplink's paramOne wins; an
        // empty string fails this check just like a missing one.
        if (intent.hasExtra("EXT_GAME_URL") && !TextUtils.isEmpty(intent.getStringExtra("EXT_GAME_URL"))) {
            gameUrl = intent.getStringExtra("EXT_GAME_URL")
            initWebView()
        } else {
            showToast(getString(R.string.invalid_link))
            finish()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun initWebView() {
        binding.webView.isSoundEffectsEnabled = true
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.javaScriptCanOpenWindowsAutomatically = true
        binding.webView.settings.setGeolocationEnabled(true)
        binding.webView.settings.useWideViewPort = true
        binding.webView.settings.loadWithOverviewMode = true
        binding.webView.settings.allowContentAccess = true
        binding.webView.settings.databaseEnabled = true
        binding.webView.settings.loadsImagesAutomatically = true
        CookieManager.getInstance().setAcceptCookie(true)
        // An alpha of 1 out of 255 leaves the background almost fully transparent.
        binding.webView.setBackgroundColor(Color.argb(1, 0, 0, 0))

        binding.webView.settings.domStorageEnabled = true
        binding.webView.settings.databaseEnabled = true
        CookieManager.getInstance().setAcceptThirdPartyCookies(binding.webView, true)
        binding.webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        binding.webView.settings.mediaPlaybackRequiresUserGesture = false
        WebView.setWebContentsDebuggingEnabled(false)
        binding.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        binding.webView.settings.allowFileAccess = false
        val client = GameZopWebViewClient()
        binding.webView.webViewClient = client
        // gameUrl is non-empty here because onCreate only calls this after checking the extra.
        // Only a game or payment page, or the app's own backend (the base url setting), loads
        // here; any other address goes to an external app, as the page's own links do.
        val host = try { URL(gameUrl).host } catch (e: MalformedURLException) { "" }
        // Uri.parse can give a null host, which is replaced by an empty string before matching.
        val backendHost = Uri.parse(ApplicationModule.baseUrl(this)).host ?: ""
        if (client.isGameOrPaymentHost(host) || client.isHostOf(host, backendHost)) {
            binding.webView.loadUrl(gameUrl ?: "")
        } else {
            // The activity finishes after the hand-off whether an app was found or only the toast
            // was shown.
            client.openExternalApp(binding.webView, gameUrl ?: "")
            finish()
        }
    }

    class GameZopWebViewClient : WebViewClient() {
        fun openExternalApp(view: WebView, url: String) {
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            val pm: PackageManager = view.context.packageManager

            // MATCH_DEFAULT_ONLY lists the activities that accept this ACTION_VIEW intent; with
            // none, a toast is shown instead of calling startActivity, which would throw
            // ActivityNotFoundException.
            val apps: List<ResolveInfo> = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY)
            if (apps.size > 0) {
                view.context.startActivity(i)
            } else {
                Toast.makeText(view.context, ValmeraApplication.appContext.getString(R.string.no_application_found), Toast.LENGTH_LONG).show()
            }
        }

        /**
         * The host checked is that of the requested url; a malformed url leaves host empty, so
         * the link goes to an external app.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            super.shouldOverrideUrlLoading(view, url)
            var host = ""
            try {
                val ext = url
                val uri = URL(ext)
                host = uri.host
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            }
            view?.let {
                // Game and payment pages stay in the WebView; other links go to an external app
                if (isGameOrPaymentHost(host)) {
                    it.loadUrl(url ?: "")
                } else if (url != null) {
                    openExternalApp(it, url)
                }
            }
            // Returning true tells the WebView the app has handled this navigation, which is why
            // game and payment pages are loaded with the explicit loadUrl call above.
            return true
        }

        /** The game site and the payment pages it opens, which stay in the WebView. */
        fun isGameOrPaymentHost(host: String): Boolean =
            isHostOf(host, "gamezop.com") || isHostOf(host, "securegw.paytm.in") || isHostOf(host, "hdfcbank.com")

        /**
         * Example: "Play.GameZop.com" lowercases to "play.gamezop.com", which ends with
         * ".gamezop.com" and matches, while "notgamezop.com" fails because the leading dot is
         * required. Only host is lowercased, so domain must be passed in lowercase.
         */
        fun isHostOf(host: String, domain: String): Boolean {
            val name = host.lowercase()
            return name == domain || name.endsWith(".$domain")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // clearCache(true) also removes the files on disk; it comes before destroy because the
        // WebView cannot be used once destroyed.
        binding.webView.clearCache(true)
        binding.webView.destroy()
    }
}

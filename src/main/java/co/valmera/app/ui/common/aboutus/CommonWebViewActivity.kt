package co.valmera.app.ui.common.aboutus

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.webkit.WebView
import android.webkit.WebViewClient
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity

/**
 * A web page in the app (PARAM_URL), with a share option for its address when PARAM_SHOW_SHARE is
 * set (a push notification's page, a course's terms).
 */
class CommonWebViewActivity : BaseActivity() {

    private var url: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        url = intent.getStringExtra(PARAM_URL)
        val webView = WebView(this)
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        url?.let { webView.loadUrl(it) }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (intent.getBooleanExtra(PARAM_SHOW_SHARE, false)) {
            menu.add(Menu.NONE, R.id.option_1, Menu.NONE, R.string.share)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.option_1) {
            startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url), null))
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        const val PARAM_URL = "PARAM_URL"
        const val PARAM_SHOW_SHARE = "PARAM_SHOW_SHARE"

        @JvmStatic
        fun createIntent(context: Context, url: String?): Intent =
            Intent(context, CommonWebViewActivity::class.java).putExtra(PARAM_URL, url)
    }
}

/*
 * Shows the page at the URL passed in, in a WebView with JavaScript and DOM storage on. Back first
 * walks the page's own history. Only when that history is exhausted does the screen finish with
 * RESULT_OK and the test-listing state.
 */
package co.valmera.app.ui.student.cms.web

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import constants.AppConstants
import databinding.ActivityCmsWebviewBinding

/**
 * A CMS test page (PARAM_CMS_URL) in a web view. Leaving it returns PARAM_TEST_STATE, the test
 * listing screen, to the screen that opened it.
 */
class CMSWebviewActivity : AppCompatActivity() {

    private lateinit var binding: ActivityCmsWebviewBinding

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCmsWebviewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val url = intent.getStringExtra("PARAM_CMS_URL")
        // With no URL the screen closes without setting a result, so the caller sees a cancelled
        // result.
        if (url.isNullOrEmpty()) {
            finish()
            return
        }
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.domStorageEnabled = true
        // A plain WebViewClient keeps link navigation inside this view rather than handing it to
        // another app.
        binding.webView.webViewClient = WebViewClient()
        binding.webView.loadUrl(url)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (binding.webView.canGoBack()) {
            binding.webView.goBack()
            return
        }
        // The caller reads PARAM_TEST_STATE to know which test screen to show next.
        setResult(Activity.RESULT_OK, Intent().putExtra("PARAM_TEST_STATE", AppConstants.TestScreenState.TEST_LISTING_SCREEN.value))
        finish()
    }
}

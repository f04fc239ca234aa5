package co.valmera.app.ui.common.aboutus

import co.valmera.app.ui.common.offline.player.OnlineExoPlayerActivity
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.event.EventModel
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.notifications.create.CreateNotificationsActivity
import co.valmera.app.ui.common.pickcontact.PickContactActivity
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.ui.common.videostore.webview.PageWebViewClient
import co.valmera.app.ui.common.videostore.webview.WebViewJSBridge
import co.valmera.app.ui.student.cms.web.CMSWebviewActivity
import constants.AppConstants
import databinding.ActivityCommonWebViewBinding
import modules.ApplicationModule
import permissions.AppPermission
import utilities.DeeplinkNavigator
import utils.AppLogger
import utils.FileUtils
import utils.OfflineUtils
import webbridge.BridgeHelper

/**
 * The in-app web page (a course's pages, terms, help): the URL of PARAM_URL, or of a UTIL_WEBVIEW
 * link's paramOne. The page talks to the app through WebViewJSBridge ("Android" in its JavaScript):
 * its links open their screens, and its actions run here.
 */
class CommonWebViewActivity : BaseActivity(), WebViewJSBridge.WebViewJSBridgeCallbacks, PageWebViewClient.PageListener {

    companion object {
        /** The name the page's JavaScript calls the bridge by. */
        const val BRIDGE_NAME = "Android"
        private const val REQUEST_TEST = 101

        @JvmStatic
        fun createIntent(context: Context, url: String?): Intent =
            Intent(context, CommonWebViewActivity::class.java).putExtra("PARAM_URL", url)
    }

    private lateinit var binding: ActivityCommonWebViewBinding
    private var url: String? = null
    /** The page handles the back key itself (it said so with ACTION_WEB_BACK_EVENT_ADDED). */
    private var webHandlesBack = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCommonWebViewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        url = intent.getStringExtra("PARAM_URL")
            ?: intent.getParcelableExtra<DeeplinkModel>(DeeplinkNavigator.EXTRA_DEEPLINK)?.paramOne
        if (url.isNullOrEmpty()) {
            showToast(getString(R.string.invalid_link))
            finish()
            return
        }
        // The bridge (with the user's token) is for the institute's own pages: another site opens
        // outside the app.
        if (!isTrustedUrl(url!!)) {
            FileUtils.openUrl(this, url)
            finish()
            return
        }
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.domStorageEnabled = true
        binding.webView.webViewClient = PageWebViewClient(this)
        binding.webView.addJavascriptInterface(WebViewJSBridge(this, BridgeHelper()), BRIDGE_NAME)
        binding.webView.loadUrl(url!!)
    }

    // ---- the page's loading (PageWebViewClient)

    override fun onLoadingChanged(isLoading: Boolean) {
        binding.progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    override fun onLoadError() {
        binding.webView.visibility = View.GONE
        binding.tvError.visibility = View.VISIBLE
    }

    override fun onExternalUrl(url: String?) {
        FileUtils.openUrl(this, url)
    }

    /** The institute's site (deeplink_base_url_org) or its subdomains, the app's own backend (the base url setting), or the image library. */
    override fun isTrustedUrl(url: String): Boolean {
        val host = Uri.parse(url).host?.lowercase() ?: return false
        val site = getString(R.string.deeplink_base_url_org)
        val backend = Uri.parse(ApplicationModule.baseUrl(this)).host
        val library = Uri.parse(CreateNotificationsActivity.LIBRARY_URL).host
        return host == site || host.endsWith(".$site") || host == backend || host == library
    }

    // ---- the page's calls (WebViewJSBridge)

    override fun hasPermission(permission: String): Boolean = isPermissionGranted(permission)

    override fun requestPermissions(code: Int, vararg permissions: AppPermission) {
        requestPermissionsLegacy(code, *permissions)
    }

    override fun requestStoragePermission(withRequest: Boolean) {
        if (withRequest && !isPermissionGranted("android.permission.WRITE_EXTERNAL_STORAGE"))
            requestPermissionsLegacy(2585, *common.FileUtils.getPermissionEnums("android.permission.WRITE_EXTERNAL_STORAGE"))
    }

    // openDeeplink (a link the page opens) is BaseActivity's: it reports the link and opens its screen.

    /** A payment the page asks for: paramOne the amount, paramTwo the payment's data. */
    override fun onPaymentDeeplink(model: DeeplinkModel) {
        startActivity(Intent(this, CommonOnlinePayActivity::class.java)
            .putExtra("PARAM_AMOUNT", model.paramOne)
            .putExtra("PARAM_UTIL_PAYMENT_DATA", model.paramTwo))
    }

    override fun openWebView(model: DeeplinkModel) {
        startActivity(createIntent(this, model.paramOne))
    }

    override fun openContacts(model: DeeplinkModel) {
        startActivity(Intent(this, PickContactActivity::class.java))
    }

    /** The page's Buy now: the screen that opened the page takes the purchase on. */
    override fun onBuyNowClicked() {
        setResult(Activity.RESULT_OK, Intent().putExtra("PARAM_BUY_NOW", true))
        finish()
    }

    /** Hands the page the session's access token (its function onRefreshToken, when it has one). */
    override fun getRefreshToken() {
        val token = dataManager.getAccessToken() ?: ""
        runOnUiThread {
            binding.webView.evaluateJavascript("window.onRefreshToken && window.onRefreshToken('" + token.replace("'", "") + "')", null)
        }
    }

    override fun onWebBackEventAdded() {
        webHandlesBack = true
    }

    override fun close() {
        finish()
    }

    override fun trackEvent(event: EventModel) {
        AppLogger.log("CommonWebView", "web page event " + event.event)
    }

    // Test stats, the offline list and the default state are not in the app yet: the page is
    // told so.

    /** The page's test attempt (or reattempt): the content's test page (testUrl) in the CMS test page. */
    override fun downloadVideoOffline(model: ContentBaseModel, isReattempt: Boolean) {
        runOnUiThread {
            startActivityForResult(Intent(this, CMSWebviewActivity::class.java).putExtra("PARAM_CMS_URL", model.testUrl), REQUEST_TEST)
        }
    }

    /** Back from a test page at the test list: the page is loaded again to show it. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_TEST
            && data?.getStringExtra("PARAM_TEST_STATE") == AppConstants.TestScreenState.TEST_LISTING_SCREEN.value) {
            binding.webView.reload()
        }
    }

    /** The page's download of a video (or its removal): kept in the offline downloads. */
    override fun handleOfflineVideo(model: ContentBaseModel, isRemove: Boolean) {
        val offlineManager = (application as ValmeraApplication).getOfflineDownloadManager()
        if (isRemove) {
            val id = model.courseId.toString() + "_" + model.id
            OfflineUtils.deleteOfflineItems(dataManager, dataManager.getOfflineCourseItems(null).filter { it.id == id })
        } else {
            offlineManager.download(model, false)
            runOnUiThread { showToast(getString(R.string.download_started)) }
        }
    }

    override fun showTestStats(model: ContentBaseModel) = notAvailable()

    /** The page's download of a zip file: kept in the offline downloads, as the documents are. */
    override fun downloadZipFile(model: ContentBaseModel) {
        (application as ValmeraApplication).getOfflineDownloadManager().download(model, true)
        runOnUiThread { showToast(getString(R.string.download_started)) }
    }

    /** The page's download of a document: kept in the offline downloads. */
    override fun downloadPdf(model: ContentBaseModel, attachment: Attachment, isPdf: Boolean) {
        (application as ValmeraApplication).getOfflineDownloadManager().download(model, true)
        runOnUiThread { showToast(getString(R.string.download_started)) }
    }

    override fun loadOfflineDownloadList(downloadItems: String?) = notAvailable()

    /** The page's Play: the video at its address in the online player. */
    override fun playVideo(model: ContentBaseModel) = startActivity(OnlineExoPlayerActivity.createIntent(this, model))

    /** The page's go live: its link, the live course list (SCREEN_GO_LIVE) when it names no other screen. */
    override fun openGoLive(model: DeeplinkModel) {
        if (model.screen.isNullOrEmpty()) model.screen = "SCREEN_GO_LIVE"
        runOnUiThread { openDeeplink(model) }
    }

    /** The image picked on the page (imgTitle, imgUrl) goes back to the screen that opened it. */
    override fun openImagePicker(bundle: Bundle) {
        runOnUiThread {
            setResult(Activity.RESULT_OK, Intent().putExtra("data", bundle))
            finish()
        }
    }

    override fun fetchDefaultState2() = notAvailable()

    override fun selectDefaultState(state_id: String) = notAvailable()


    private fun notAvailable() {
        runOnUiThread { showToast(getString(R.string.webview_action_not_available)) }
    }

    override fun onBackPressed() {
        if (webHandlesBack && binding.webView.canGoBack()) binding.webView.goBack()
        else super.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // PARAM_SHOW_SHARE (a push notification's page) offers its address to share.
        if (intent.getBooleanExtra("PARAM_SHOW_SHARE", false)) {
            menu.add(Menu.NONE, R.id.option_1, Menu.NONE, R.string.share)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        if (item.itemId == R.id.option_1) {
            startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url), null))
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}

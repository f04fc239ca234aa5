/*
 * Receives calls from a page's JavaScript and turns them into typed callbacks: each string payload
 * is parsed by ModelParser into a deeplink, content or event model, then dispatched by its screen
 * or action name to WebViewJSBridgeCallbacks. Unknown actions and payloads that yield no model
 * produce no call. Actions that write to storage first ask the callbacks for the write permission,
 * and without it they request the permission instead of acting. The @JavascriptInterface methods
 * run on the WebView's bridge thread, so callbacks receive them off the main thread.
 */
package co.valmera.app.ui.common.videostore.webview

import android.os.Build
import android.os.Bundle
import android.webkit.JavascriptInterface
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.event.EventModel
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import common.FileUtils
import permissions.AppPermission
import utils.ViewUtils
import webbridge.BridgeHelper
import webbridge.ModelParser

class WebViewJSBridge(
    private val callbacks: WebViewJSBridgeCallbacks?,
    private val bridgeHelper: BridgeHelper?
) {
    /**
     * Image screens need the storage permission only below API 29; the other screens are routed by
     * name, and unmatched screens open as a generic deeplink.
     */
    @JavascriptInterface
    fun onDeeplinkExecuted(deeplinkModel: String) {
        ModelParser.parseDeeplink(deeplinkModel)?.let { model: DeeplinkModel ->
            when (model.screen) {
                //permission not needed from Android 10+
                "UTIL_SHARE_IMAGE_BASE64",
                "UTIL_DOWNLOAD_IMAGE",
                "UTIL_BASE64_TO_IMAGE",
                "UTIL_SHARE_IMAGE" -> {
                    if (ViewUtils.isTrue(callbacks?.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE"))) { //has permission
                        callbacks?.openDeeplink(model)
                    } else if (Build.VERSION.SDK_INT >= 29) { //android 10+
                        callbacks?.openDeeplink(model)
                    } else {
                        // Below API 29 without the permission, only the request with code 2585 is
                        // made; the model is not passed along with it, so nothing opens from this
                        // call.
                        callbacks?.requestPermissions(
                            2585, *FileUtils.getPermissionEnums(
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            )
                        )
                    }
                }

                "UTIL_IMAGE_PICK" -> {
                    // paramOne becomes the image title and paramTwo its URL in the Bundle handed
                    // to the picker.
                    val data = Bundle().apply {
                        putString("imgTitle", model.paramOne)
                        putString("imgUrl", model.paramTwo)
                    }
                    callbacks?.openImagePicker(data)
                }

                "UTIL_CONTACTS" -> {
                    callbacks?.openContacts(model)
                }

                "UTIL_PAYMENTS_V2", "UTIL_PAYMENTS" -> {
                    callbacks?.onPaymentDeeplink(model)
                }

                else -> {
                    callbacks?.openDeeplink(model) //default case
                }
            }
        }
    }

    /**
     * Uses parseDeeplinkModel and accepts a null string; unlike onDeeplinkExecuted it has no image
     * or contacts cases, so those screens fall through to openDeeplink.
     */
    @JavascriptInterface
    fun onDeeplinkExecutedV2(deeplink: String?) {
        deeplink?.let { ModelParser.parseDeeplinkModel(it) }?.let { model: DeeplinkModel ->
            when (model.screen) {
                "UTIL_PAYMENTS" -> {
                    // Both payment screens reach the same callback; only the model's screen
                    // differs.
                    callbacks?.onPaymentDeeplink(model)
                }

                "UTIL_PAYMENTS_V2" -> {
                    callbacks?.onPaymentDeeplink(model)
                }

                else -> {
                    callbacks?.openDeeplink(model) //default case
                }
            }
        }
    }

    @JavascriptInterface
    @JvmOverloads
    fun performAction(action: String, data: String? = null) {
        when (action) {
            "ACTION_SHOW_TEST_STATS" -> {
                data?.let {
                    ModelParser.parseContentModel(it)?.let { model ->
                        callbacks?.showTestStats(model)
                    }
                }
            }

            "FETCH_DEFAULT_STATE" -> {
                callbacks?.fetchDefaultState2()
            }

            "SELECT_DEFAULT_STATE" -> {
                data?.let {
                    ModelParser.parseDeeplinkModel(it)?.let { model ->
                        val defaultStateId = model.paramOne ?: ""
                        callbacks?.selectDefaultState(defaultStateId)
                    }
                }
            }

            "BUY_NOW_CLICKED" -> {
                callbacks?.onBuyNowClicked()
            }

            "ACTION_PLAY_VIDEO" -> {
                data?.let {
                    ModelParser.parseContentModel(it)?.let { model ->
                        if (model.lastSeek == model.durationInMiliSecond) model.lastSeek = 0L // video ended
                        callbacks?.playVideo(model)
                    }
                }
            }

            "ACTION_TEST_ATTEMPT", "ACTION_TEST_REATTEMPT" -> {
                // Permission is checked before parsing; without it the data is not parsed, and
                // requestStoragePermission is called with false.
                if (ViewUtils.isTrue(callbacks?.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE"))) {
                    data?.let {
                        ModelParser.parseContentModel(it)?.let { model ->
                            callbacks?.downloadVideoOffline(model, action == "ACTION_TEST_REATTEMPT")
                        }
                    }

                } else {
                    callbacks?.requestStoragePermission(false)
                }
            }

            "ACTION_DOWNLOAD_VIDEO_OFFLINE", "ACTION_REMOVE_VIDEO_OFFLINE" -> {
                data?.let {
                    ModelParser.parseContentModel(it)?.let { model ->
                        callbacks?.handleOfflineVideo(model, action == "ACTION_REMOVE_VIDEO_OFFLINE")
                    }
                }
            }

            "ACTION_DOWNLOAD_FILE", "ACTION_DOWNLOAD_PDF_OFFLINE" -> {
                // Here data reaches the parser even when null, and permission is checked only
                // after a model is parsed.
                ModelParser.parseContentModel(data)?.also { model ->
                    if (ViewUtils.isTrue(callbacks?.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE"))) {
                        // Format picks the download: pdf goes to downloadPdf with isPdf true, zip
                        // goes to downloadZipFile, any other non-empty format such as docx goes to
                        // downloadPdf with false, and a null or empty format does nothing.
                        if (model.format == "pdf") {
                            val attachment = Attachment().apply {
                                fileName = model.name
                                url = model.url
                                id = model.id
                            }
                            callbacks?.downloadPdf(model, attachment, true)
                        } else if (model.format == "zip") {
                            callbacks?.downloadZipFile(model)
                        } else if (ViewUtils.isNotNullOrEmpty(model.format)) {
                            val attachment = Attachment().apply {
                                fileName = model.name
                                url = model.url
                                id = model.id
                            }
                            callbacks?.downloadPdf(model, attachment, false)
                        }
                    } else
                        callbacks?.requestStoragePermission(false)
                }
            }

            "ACTION_GET_REFRESH_TOKEN" -> {
                callbacks?.getRefreshToken()
            }

            "ACTION_GET_OFFLINE_DOWNLOAD_LIST" -> {
                data?.let {
                    // Only data that passes ViewUtils.isNotNullOrEmpty is forwarded; otherwise
                    // nothing happens.
                    if (ViewUtils.isNotNullOrEmpty(it))
                        callbacks?.loadOfflineDownloadList(it)
                }
            }

            "ACTION_CHECK_STORAGE_PERMISSION" -> {
                // The check and request actions differ only in the withRequest flag, false here
                // and true for ACTION_REQUEST_STORAGE_PERMISSION.
                callbacks?.requestStoragePermission(false)
            }

            "ACTION_REQUEST_STORAGE_PERMISSION" -> {
                callbacks?.requestStoragePermission(true)
            }

            "ACTION_WEB_BACK_EVENT_ADDED" -> {
                callbacks?.onWebBackEventAdded()
            }

            "OPEN_WEBVIEW" -> {
                data?.let {
                    ModelParser.parseDeeplinkModel(it)?.let { model ->
                        callbacks?.openWebView(model)
                    }
                }
            }

            "OPEN_GO_LIVE" -> {
                data?.let {
                    ModelParser.parseDeeplinkModel(it)?.let { model ->
                        callbacks?.openGoLive(model)
                    }
                }
            }

            "ACTION_CLOSE" -> {
                callbacks?.close()
            }

            else -> {}
        }
    }

    /**
     * If parsing yields no event, nothing is tracked.
     */
    @JavascriptInterface
    fun onGTMEvent(data: String?) {
        ModelParser.parseEventModel(data)?.let { event: EventModel ->
            callbacks?.trackEvent(event)
        }
    }

    /**
     * Every bridge call that acts ends in one of these methods; with callbacks null, no call has
     * any effect.
     */
    interface WebViewJSBridgeCallbacks {
        fun hasPermission(permission: String): Boolean
        fun requestPermissions(code: Int, vararg permissions: AppPermission)
        fun downloadVideoOffline(model: ContentBaseModel, isReattempt: Boolean)
        fun handleOfflineVideo(model: ContentBaseModel, isRemove: Boolean)
        fun showTestStats(model: ContentBaseModel)
        fun fetchDefaultState2()
        fun selectDefaultState(state_id: String)
        fun onBuyNowClicked()
        fun downloadZipFile(model: ContentBaseModel)
        fun downloadPdf(model: ContentBaseModel, attachment: Attachment, isPdf: Boolean)
        fun getRefreshToken()
        fun loadOfflineDownloadList(downloadItems: String?)
        fun openDeeplink(model: DeeplinkModel)
        fun onPaymentDeeplink(model: DeeplinkModel)
        fun requestStoragePermission(withRequest: Boolean)
        fun openWebView(model: DeeplinkModel)
        fun openGoLive(model: DeeplinkModel)
        fun onWebBackEventAdded()
        fun close()
        fun openImagePicker(bundle: Bundle)
        fun openContacts(model: DeeplinkModel)
        fun playVideo(model: ContentBaseModel)
        fun trackEvent(event: EventModel)
    }

    companion object

}

/*
 * Result listener for session store actions that only writes a debug log line on success or
 * failure under the LiveSessionActivity tag, without including the HMSException details.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener

import helpers.AppLogger

class SessionStoreResultListener : HMSActionResultListener {
    override fun onError(error: HMSException) {
        AppLogger.d("LiveSessionActivity", "Session Store: HMSActionResultListener got fails")
    }

    override fun onSuccess() {
        AppLogger.d("LiveSessionActivity", "Session Store: HMSActionResultListener set successfully")
    }

}

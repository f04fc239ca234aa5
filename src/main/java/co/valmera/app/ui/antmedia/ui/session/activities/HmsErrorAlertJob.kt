/*
 * Handles an HMS error that will not be retried. It shows a connection message when offline, sets
 * the error as visible and not reconnecting, waits one second, dismisses the error dialog, then
 * calls onHmsErrorDismissed.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.R
import kotlinx.coroutines.delay

class HmsErrorAlertJob(private val activity: LiveSessionActivity) {
    suspend fun run() {
        if (!activity.isInternetConnected) {
            activity.showMessage(R.string.connection_error)
        }
        activity.hmsReconnecting = false
        activity.hmsErrorVisible = true
        delay(1000)
        activity.hmsErrorDialog?.dismiss()
        activity.onHmsErrorDismissed()
    }
}

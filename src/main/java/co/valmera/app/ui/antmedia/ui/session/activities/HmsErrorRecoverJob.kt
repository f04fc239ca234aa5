/*
 * Recovers from an HMS error by reconnecting. It sets reconnecting, clears the visible error,
 * waits one second and dismisses the error dialog.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import kotlinx.coroutines.delay

class HmsErrorRecoverJob(private val activity: LiveSessionActivity) {
    suspend fun run() {
        activity.hmsReconnecting = true
        activity.hmsErrorVisible = false
        delay(1000)
        activity.hmsErrorDialog?.dismiss()
        // The current session is finished before reconnectSession starts a new one with no delay.
        activity.finishSession()
        activity.reconnectSession(0L)
    }
}

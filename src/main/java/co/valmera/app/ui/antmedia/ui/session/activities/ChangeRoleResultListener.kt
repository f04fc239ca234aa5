/*
 * Creates an action listener for a role change on one peer that only logs the outcome, naming the
 * peer in both cases. It changes no state itself.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.models.HMSPeer
import helpers.AppLogger

internal fun ChangeRoleResultListener(
    peer: HMSPeer
): HMSActionResultListener {

    return object : HMSActionResultListener {

        override fun onError(error: HMSException) {
            // Failures are logged at debug level rather than error level, using the exception's
            // description rather than its message.
            AppLogger.logDebug(
                "LiveSessionActivity",
                "changeRole to student: onError for peer: ${peer.name}: ${error.description}"
            )
        }

        override fun onSuccess() {
            AppLogger.logDebug(
                "LiveSessionActivity",
                "changeRole to student: onSuccess for peer: ${peer.name}:"
            )
        }
    }
}

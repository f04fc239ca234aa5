/*
 * Result listener for a role change to student. A failure is only logged with the exception's
 * description, while a success notifies the view model with the participants and logs it.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.data.model.antmedia.RoomParticipants
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener
import helpers.AppLogger

internal class RoleChangeToStudentListener(
    private val participants: RoomParticipants?,
    private val activity: LiveSessionActivity
) : HMSActionResultListener {
    override fun onError(error: HMSException) {
        AppLogger.logError(
            "LiveSessionActivity",
            "changeRole to student: onError: " + error.description
        )
    }

    override fun onSuccess() {
        // A null participants value skips the view-model callback, but the success is still
        // logged.
        participants?.let {
            LiveSessionActivity.getLiveSessionViewModel(activity).onRoleChangedToStudent(it)
        }
        AppLogger.logDebug("LiveSessionActivity", "changeRole to student: onSuccess:")
    }
}

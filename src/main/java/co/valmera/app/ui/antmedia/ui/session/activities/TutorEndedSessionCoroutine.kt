/*
 * Handles the tutor ending the session by stopping the timers and leaving the room. It then shows
 * the tutor-ended toast and finishes the session with true.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.R

internal class TutorEndedSessionCoroutine(
    private val activity: LiveSessionActivity
) {
    fun run() {
        LiveSessionActivity.stopTimers(activity)
        LiveSessionActivity.leaveRoom(activity)
        val message = activity.getString(R.string.tutor_ended_session)
        LiveSessionActivity.showToast(activity, message, 1)
        LiveSessionActivity.finishSession(activity, true)
    }
}

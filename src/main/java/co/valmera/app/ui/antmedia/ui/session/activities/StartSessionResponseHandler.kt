/*
 * Handles each start-session response string. A response containing "success" marks the session
 * active and not pending, clears both recording flags, then starts recording when the camera is
 * off, followed by playback, timers and controls. For a session that is not existing it also hides
 * the waiting and overlay views and the loader and shows a connected status. Any other response is
 * only logged.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.view.View
import co.valmera.app.R
import helpers.AppLogger

class StartSessionResponseHandler(private val activity: LiveSessionActivity) : (String) -> Unit {
    override fun invoke(response: String) {
        AppLogger.d("LiveSessionActivity", "OnStartSession: startSessionResponse")
        // A substring match, so any response text containing "success" counts as success.
        if (response.contains("success")) {
            if (activity.mLiveSessionViewModel.isExistingSession().not()) {
                activity.apiService?.waitingView?.visibility = View.GONE
                activity.apiService?.overlayView?.visibility = View.GONE
                activity.hideLoader()
                activity.updateStatusUi()
                activity.showStatusMessage(activity.getString(R.string.connected));
                activity.updateStatusUi()
            }
            activity.dismissDialogs()
            activity.mLiveSessionViewModel.setSessionActive(true)
            activity.mLiveSessionViewModel.setSessionPending(false)
            activity.dataManager.selectedTabKey = activity.selectedTab.toString()
            activity.isRecording = false
            activity.mLiveSessionViewModel.isRecordingEnabled = false
        }
        AppLogger.d("session recording ", activity.mLiveSessionViewModel.recordingStatus)
        // Recording, playback, timers and controls start only when the response is a success.
        if (!response.contains("success")) return
        // Recording starts through the view model only when the camera is off, after the flags
        // above were reset to false.
        if (!activity.isCameraOn) {
            activity.mLiveSessionViewModel.startRecording()
        }
        activity.startPlayback()
        activity.startTimers()
        activity.enableControls()
    }
}

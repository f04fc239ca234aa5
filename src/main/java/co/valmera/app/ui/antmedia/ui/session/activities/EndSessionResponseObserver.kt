/*
 * Handles the end-live-class response for the live session activity and is used as a one-argument
 * function, so invoke only forwards to onEndSessionResponse. It adjusts recording for tutors,
 * marks the session ended when the tutor ended it while the activity is in the foreground,
 * dismisses the confirmation dialog, posts events on the application's primary bus and hides the
 * screen after 500 ms.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.liveClasses.EndLiveClassResponseModel

import livesession.AppComponentHolder

import helpers.AppLogger

import dialogs.ConfirmationDialog

import ui.SessionEvent

class EndSessionResponseObserver(
    private val activity: LiveSessionActivity,
    private val dialog: ConfirmationDialog
) : Function1<EndLiveClassResponseModel?, Unit> {
    override fun invoke(endSession: EndLiveClassResponseModel?) {
        onEndSessionResponse(endSession)
    }

    fun onEndSessionResponse(endSession: EndLiveClassResponseModel?) {
        with(activity) {
            // Recording is touched only when isEndSessionRequested is false, the component holder
            // is available and the role is tutor; viewMode 0 starts recording and any other value
            // stops it.
            if (!mLiveSessionViewModel.isEndSessionRequested && AppComponentHolder.getInstance().isAvailable && mLiveSessionViewModel.isTutorRole)
                if (viewMode == 0)
                    AppComponentHolder.getInstance().startRecording()
                else
                    AppComponentHolder.getInstance().stopRecording()

            if (mLiveSessionViewModel.isEndedByTutor && isActivityInForeground())
                AppComponentHolder.getInstance().setSessionEnded(true)

            this@EndSessionResponseObserver.dialog.dismiss()
            AppLogger.d("LiveSessionActivity", "insides endSessionResponse.observe tutor end: ")
            (application as ValmeraApplication).primaryBus.post(
                SessionEvent(
                    isPollEnabled
                )
            )
            // Posted only when the response, its data and a shareability dialog are all non-null;
            // a null response skips this post.
            endSession?.data?.shareabilityDialog?.let { (application as ValmeraApplication).primaryBus.post(it) }
            activity.hideAfterDelay(500)
        }
    }
}

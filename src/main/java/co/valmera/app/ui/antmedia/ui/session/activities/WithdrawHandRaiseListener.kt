/*
 * Confirmation callback for withdrawing a hand raise. The positive button marks the request
 * withdrawn, turns the mic status on when tutor audio is on, shows the hand-raise button and a
 * message, clears the pending flag and refreshes the live state. The negative button only
 * dismisses the dialog.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import androidx.lifecycle.lifecycleScope

import co.valmera.app.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import viewextensions.show

import dialogs.ConfirmationDialog

import dialogcallbacks.ActionCallback

import livesession.HandRaiseStatus

class WithdrawHandRaiseListener(
    private val dialog: ConfirmationDialog,
    private val activity: LiveSessionActivity
) : ActionCallback {
    override fun onPositiveClick() {
        activity.mLiveSessionViewModel.handRaiseStatus = HandRaiseStatus.HR_REQ_WITHDRAW
        if (activity.mLiveSessionViewModel.isTutorAudioOn) activity.setMicStatus(true)
        activity.apiService?.handRaised?.show()
        val msg = activity.getString(R.string.hand_raise_request_has_been_withdrawn)
        activity.showMessageWithIcon(msg, R.drawable.ic_new_hand_raise_message)
        dialog.dismiss()
        activity.mLiveSessionViewModel.isHandRaisePending = false
        if (activity.mLiveSessionViewModel.isStreamActive)
            // The request card is hidden on the main dispatcher, and only while the stream is
            // active.
            activity.lifecycleScope.launch(Dispatchers.Main) { activity.hideRequestCardAfterInterval() }
        // Copies the current state into lastState before refreshLiveState runs.
        activity.mLiveSessionViewModel.lastState = activity.mLiveSessionViewModel.state
        activity.refreshLiveState()
        dialog.dismiss()
    }

    override fun onNegativeClick() {
        dialog.dismiss()
    }
}

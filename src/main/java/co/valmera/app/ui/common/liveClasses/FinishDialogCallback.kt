package co.valmera.app.ui.common.liveClasses

import dialogs.ConfirmationDialog
import callbacks.ActionCallback

/**
 * Ends the hosting live-class activity on finish; cancel only closes the dialog and keeps the
 * class screen open.
 */
class FinishDialogCallback(
    private val dialog: ConfirmationDialog,
    private val activity: AgoraLiveClassesActivity
) : ActionCallback {

    override fun onFinishClicked() {
        activity.finish()
        dialog.dismiss()
    }

    override fun onCancelClicked() {
        dialog.dismiss()
    }
}

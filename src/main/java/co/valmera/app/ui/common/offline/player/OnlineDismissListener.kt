/*
 * Online-player confirmation callback: confirming dismisses the dialog and then calls
 * closeAndReport on the activity; cancelling does nothing.
 */
package co.valmera.app.ui.common.offline.player

import listeners.ActionCallback
import dialogs.ConfirmationDialog

class OnlineDismissListener(
    private val dialog: ConfirmationDialog,
    private val activity: OnlineExoPlayerActivity
) : ActionCallback {

    override fun onConfirm() {
        dialog.dismiss()
        activity.closeAndReport()
    }

    override fun onCancel() {
    }

}

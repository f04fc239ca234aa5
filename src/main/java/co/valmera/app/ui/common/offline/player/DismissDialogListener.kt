/*
 * Confirmation callback for the player: confirming dismisses the dialog and then closes the
 * player, while cancelling does nothing here.
 */
package co.valmera.app.ui.common.offline.player

import listeners.ActionCallback
import dialogs.ConfirmationDialog

class DismissDialogListener(
    private val dialog: ConfirmationDialog,
    private val activity: ExoPlayerActivity
) : ActionCallback {

    override fun onConfirm() {
        dialog.dismiss()
        activity.closePlayer()
    }

    override fun onCancel() {
    }

}

package co.valmera.app.ui.common.offline.player

import callbacks.ActionCallback
import dialogs.ConfirmationDialog

class DismissDialogListener(
    private val dialog: ConfirmationDialog,
    private val activity: ExoPlayerActivity
) : ActionCallback {

    /**
     * Confirming both dismisses the dialog and closes the player.
     */
    override fun onConfirmClicked() {
        dialog.dismiss()
        activity.close()
    }

    /**
     * Intentionally does nothing; the dialog is left as is.
     */
    override fun onDismissClicked() {
    }

}

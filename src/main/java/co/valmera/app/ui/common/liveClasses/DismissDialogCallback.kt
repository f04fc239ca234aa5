package co.valmera.app.ui.common.liveClasses

import dialogs.ConfirmationDialog
import callbacks.ActionCallback

/**
 * Both buttons only dismiss the dialog, so neither choice has any other effect.
 */
class DismissDialogCallback(private val dialog: ConfirmationDialog) : ActionCallback {

    override fun onFinishClicked() {
        dialog.dismiss()
    }

    override fun onCancelClicked() {
        dialog.dismiss()
    }
}

/*
 * Closes the confirmation dialog on both confirm and cancel, giving both buttons one outcome.
 */
package co.valmera.app.ui.common.liveClasses

import dialogs.ConfirmationDialog
import listeners.ActionCallback

class DismissDialogCallback(private val dialog: ConfirmationDialog) : ActionCallback {

    override fun onConfirm() {
        dialog.dismiss()
    }

    override fun onCancel() {
        dialog.dismiss()
    }
}

/*
 * Wires a confirmation dialog's buttons. Confirming leaves the session, navigates back, then
 * dismisses the dialog; cancelling only dismisses it.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import dialogs.ConfirmationDialog
import dialogcallbacks.ActionCallback

internal fun LiveSessionActivity.DialogButtonCallback(
    dialog: ConfirmationDialog
): ActionCallback {

    return object : ActionCallback {

        override fun onPositiveClick() {
            leaveSession()
            navigateBack()
            dialog.dismiss()
        }

        override fun onNegativeClick() {
            dialog.dismiss()
        }
    }
}

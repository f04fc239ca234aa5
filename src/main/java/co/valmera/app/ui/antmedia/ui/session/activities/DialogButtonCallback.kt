package co.valmera.app.ui.antmedia.ui.session.activities

import rb.AlertDialogHolder
import sb.ActionCallback

internal fun LiveSessionActivity.DialogButtonCallback(
    dialog: AlertDialogHolder
): ActionCallback {

    return object : ActionCallback {

        /**
         * Leaves and navigates before dismissing the dialog.
         */
        override fun onAccept() {
            leaveSession()
            navigateBack()
            dialog.dismiss()
        }

        override fun onDecline() {
            dialog.dismiss()
        }
    }
}

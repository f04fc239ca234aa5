/*
 * Gives ConfirmDialog a listener whose positive and negative click callbacks both ignore the event
 * code.
 */
package co.valmera.app.ui.tutor.couponManagement.couponListing

import dialogs.ConfirmDialog

class DialogDismissCallback : ConfirmDialog.ConfirmDialogListener {
    override fun onPositiveClick(eventCode: Int) {
        //Do nothing
    }

    override fun onNegativeClick(eventCode: Int) {
        //Do nothing
    }
}

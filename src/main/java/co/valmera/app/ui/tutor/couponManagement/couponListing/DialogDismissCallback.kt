package co.valmera.app.ui.tutor.couponManagement.couponListing

import dialogs.ConfirmDialog

/**
 * Listener for information-only dialogs where neither confirm nor cancel needs any action.
 */
class DialogDismissCallback : ConfirmDialog.ConfirmDialogListener {
    override fun onConfirm(eventCode: Int) {
        //Do nothing
    }

    override fun onCancel(eventCode: Int) {
        //Do nothing
    }
}

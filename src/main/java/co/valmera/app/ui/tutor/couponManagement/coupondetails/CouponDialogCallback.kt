/*
 * Gives ConfirmDialog a listener with empty click handlers for the cannot-delete dialog.
 */
package co.valmera.app.ui.tutor.couponManagement.coupondetails

import dialogs.ConfirmDialog

class CouponDialogCallback: ConfirmDialog.ConfirmDialogListener {
    override fun onPositiveClick(type: Int) {
    }

    override fun onNegativeClick(type: Int) {
    }

}

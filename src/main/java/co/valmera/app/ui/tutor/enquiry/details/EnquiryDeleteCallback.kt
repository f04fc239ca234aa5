/*
 * Handles the confirm and cancel buttons of the delete-enquiry dialog. Both buttons dismiss the
 * dialog. Confirming also asks the activity's presenter to delete the shown enquiry by its id, but
 * only when that id is non-null.
 */
package co.valmera.app.ui.tutor.enquiry.details

import dialogs.ConfirmationDialog
import listeners.ActionCallback

class EnquiryDeleteCallback(
    private val dialog: ConfirmationDialog,
    private val activity: EnquiryDetailsActivity
) : ActionCallback {

    override fun onConfirm() {
        dialog.dismiss()
        activity.enquiry?.id?.let {
            activity.presenter.deleteEnquiry(it, if (activity.presenter.selectedTutorId == activity.presenter.ownTutorId) -1 else activity.presenter.selectedTutorId)
        }
    }

    override fun onCancel() {
        dialog.dismiss()
    }
}

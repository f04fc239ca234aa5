/*
 * On confirm, finishes the live session activity and then dismisses the dialog; on cancel, only
 * dismisses the dialog and leaves the activity open.
 */
package co.valmera.app.ui.common.liveClasses

import dialogs.ConfirmationDialog
import co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity
import listeners.ActionCallback

class FinishDialogCallback(
    private val dialog: ConfirmationDialog,
    private val activity: LiveSessionActivity
) : ActionCallback {

    override fun onConfirm() {
        activity.finish()
        dialog.dismiss()
    }

    override fun onCancel() {
        dialog.dismiss()
    }
}

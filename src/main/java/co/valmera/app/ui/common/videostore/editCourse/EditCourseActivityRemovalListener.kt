package co.valmera.app.ui.common.videostore.editCourse

import dialogs.ConfirmDialog

/** The course's instalments go with its change of validity: confirmed, the save goes on. */
class EditCourseActivityRemovalListener(private val activity: EditCourseActivity) : ConfirmDialog.ConfirmDialogListener {
    override fun onPositiveClick(dialogType: Int) {
        activity.onSaveClicked()
    }

    override fun onNegativeClick(dialogType: Int) {}
}

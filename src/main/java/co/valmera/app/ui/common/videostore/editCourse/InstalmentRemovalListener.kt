package co.valmera.app.ui.common.videostore.editCourse

import com.google.gson.JsonObject
import dialogs.ConfirmDialog

/** The course's instalments go with the changes: confirmed, the course is saved with the body built. */
class InstalmentRemovalListener(private val body: JsonObject, private val activity: EditCourseActivity) : ConfirmDialog.ConfirmDialogListener {
    override fun onPositiveClick(dialogType: Int) {
        activity.presenter.submitCourse(body, body.get("courseId")?.asInt, null)
    }

    override fun onNegativeClick(dialogType: Int) {}
}

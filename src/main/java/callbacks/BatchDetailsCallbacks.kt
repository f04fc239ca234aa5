/*
 * Declares what the tutor's batch screen exposes to its tabs. The screen implements it, and
 * because it extends the students list's listener, a students fragment reaches the same object
 * through either type. The one default here routes the students list's request onto the screen's
 * own progress switch.
 */
package callbacks

import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.data.model.days.Day
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.ui.tutor.batchdetails.students.BatchStudentsFragment
import permissions.PermissionRequest

/**
 * What the tutor's batch screen (BatchDetailsActivity) offers its tabs. The students list's
 * "batch actions" are the screen's action button (setProgressVisible).
 */
interface BatchDetailsCallbacks : BatchStudentsFragment.BatchStudentsListener {
    fun checkPermissions(vararg permissions: String): Array<PermissionRequest>
    fun isArchived(): Boolean
    fun setArchived(isArchived: Boolean)
    fun openSettings()
    fun onDaysUpdated(updatedDays: ArrayList<Day>?, refreshDetails: Boolean)
    fun setProgressVisible(show: Boolean)
    fun getOrganizationDetails(): OrganizationDetails?
    fun getBatchList(): BatchList?
    fun showAttendanceTab()
    fun setStudentsRequestedMode(requested: Boolean)
    fun onAddStudents()
    fun onEmptyStateShown(shown: Boolean)
    fun openUpdateBatch(requestCode: Int, show: Boolean)
    fun onVisibilityChanged(visible: Boolean)
    fun isHomeworkTabSelected(): Boolean

    /**
     * An implementer gets this for free, so overriding setProgressVisible changes what the
     * students list's request does too.
     */
    override fun setBatchActionsVisible(visible: Boolean) = setProgressVisible(visible)
}

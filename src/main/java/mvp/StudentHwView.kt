package mvp

import co.valmera.app.data.model.homework.AssignmentStudentDetail

/** The tutor's review of one student's homework: shows the submission and is told when the review is kept. */
interface StudentHwView : BaseMvpView {
    fun showAssignmentDetail(detail: AssignmentStudentDetail?)
    fun onStatusUpdated()
    fun onSubmitSuccess()
}

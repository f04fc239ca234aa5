package mvp

import co.valmera.app.data.model.homework.AssignmentStudentDetail

/** The tutor's review of one student's homework: shows the submission and is told when the review is kept. */
interface StudentHwView : BasePresenter2 {
    fun showAssignmentDetail(detail: AssignmentStudentDetail?)
    fun onStatusUpdated()
    fun onSubmitSuccess()
}

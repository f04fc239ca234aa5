package homework

import co.valmera.app.data.model.homework.AssignmentDetail
import co.valmera.app.data.model.homework.AssignmentStudentDetailsModel
import mvp.BaseMvpView

/** The tutor's screen of one homework: its detail and the pages of its students. */
interface HomeworkDetailView : BaseMvpView {
    fun showStudents(replace: Boolean, assignmentStudentDetailsModel: AssignmentStudentDetailsModel)
    fun showAssignmentDetail(assignmentDetail: AssignmentDetail)
    fun onFinishRequested()
    fun onAssignmentDeleted()
    fun openStudentHomework(hwStudentId: Int)
    fun onUpdateSuccess(assignmentEdited: Boolean)
}

package studenthomework

import co.valmera.app.data.model.homework.AssignmentStudentDetail
import mvp.BaseMvpView

/** The student's screen of a homework: shows it with their answer and is told how a submit went. */
interface StudentHomeworkDetailView : BaseMvpView {
    fun showHomeworkDetail(homeworkDetail: AssignmentStudentDetail)
    fun unlockSubmit()
    fun showSubmittedDialog(isResubmit: Boolean)
}

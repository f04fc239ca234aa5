package students

import co.valmera.app.data.model.studentlist.StudentListModel
import mvp.BaseMvpView

/** The screen that lists a batch's or course's students (BatchStudentsFragment). */
interface StudentsView : BaseMvpView {
    /** 1 when the screen lists active students (or current ones), 0 for inactive ones or join requests. */
    fun isActive(): Int?
    fun onStudentsLoaded(studentList: StudentListModel.StudentList)
    fun onDataLoaded(showList: Boolean, pagination: Boolean)
    /** A student was removed, made active or inactive, or a join request was answered. */
    fun onBatchUpdated()
    fun onRetry()
}

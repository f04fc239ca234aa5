package co.valmera.app.ui.tutor.feemanagement.feerecord.studentlist

import co.valmera.app.data.model.base.StudentBaseModel
import mvp.BaseMvpView

/** The student list of a new fee record: told the organisation's students. */
interface StudentListView : BaseMvpView {
    fun onStudentsLoaded(students: ArrayList<StudentBaseModel>)
}

package co.valmera.app.ui.tutor.feemanagement.feerecord.studentlist

import co.valmera.app.data.model.base.StudentBaseModel
import mvp.BasePresenter2

/** The student list of a new fee record: told the organisation's students. */
interface StudentListView : BasePresenter2 {
    fun onStudentsLoaded(students: ArrayList<StudentBaseModel>)
}

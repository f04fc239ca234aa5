package app.ui.studentselect

import co.valmera.app.data.model.studentlist.StudentListModel
import mvp.BasePresenter2

/** The batch student picker: shows the batch's students once they are loaded. */
interface StudentSelectionView : BasePresenter2 {

    fun showStudents(students: StudentListModel.StudentList)
}

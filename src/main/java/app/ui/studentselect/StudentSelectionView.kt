package app.ui.studentselect

import co.valmera.app.data.model.studentlist.StudentListModel
import mvp.BaseMvpView

/** The batch student picker: shows the batch's students once they are loaded. */
interface StudentSelectionView : BaseMvpView {

    fun showStudents(students: StudentListModel.StudentList)
}

package students

import co.valmera.app.data.model.splash.OrgSettingsResponse
import mvp.DetachablePresenter

/** The presenter of a batch's or course's students: pages of students and the changes to them. */
interface PresenterHolder<V : StudentsView> : DetachablePresenter<V> {
    fun fetchBatchStudents(batchCode: String?, studentsType: String)
    fun fetchCourseStudents(courseId: Int, studentsType: String)
    fun removeStudentFromBatch(studentId: Int, batchCode: String?)
    fun updateStudentStatus(studentId: Int, batchCode: String?, isActive: Int)
    /** studentId -1 with acceptAll true answers every pending request. */
    fun respondToJoinRequest(batchCode: String?, studentId: Int, accept: Boolean, acceptAll: Boolean)
    fun isLoading(): Boolean
    fun hasMoreItems(): Boolean
    fun setHasMoreItems(hasMoreItems: Boolean)
    fun resetPagination()
    fun getSearchQuery(): String?
    fun getOrgSettings(): OrgSettingsResponse.Data?
    fun isCurrentUser(userId: Int): Boolean
    fun shouldLogEvents(): Boolean
}

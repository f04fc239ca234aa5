/*
 * Keeps the paging state of one student list and runs the tutor's edits against it. The two fetch
 * methods build a batch or course request from the current offset and the view's isActive value.
 * fetchPage runs that request, moves offset forward by the rows received and sets hasMore from the
 * page size. Edits go through update, which shows any server message and then calls
 * onBatchUpdated. offset, loading and hasMore are shared by these paths and exposed to the view
 * through isLoading, hasMoreItems and resetPagination.
 */
package students

import api.ApiService
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.data.model.studentlist.StudentListModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject

/**
 * Loads a batch's or course's students page by page (PAGE_SIZE each) and sends the tutor's
 * changes to them: remove, make active or inactive, answer join requests. After each change the
 * view reloads through onBatchUpdated.
 */
class StudentsPresenter<V : StudentsView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable), PresenterHolder<V> {

    /**
     * Count of rows received so far and the next request's offset. It only grows until
     * resetPagination sets it to 0.
     */
    private var offset = 0
    /**
     * True while a page request is in flight; edit requests don't touch it.
     */
    private var loading = false
    /**
     * Starts true. It becomes false once a page comes back shorter than PAGE_SIZE.
     */
    private var hasMore = true

    override fun fetchBatchStudents(batchCode: String?, studentsType: String) {
        // A null isActive from the view falls back to 1.
        fetchPage(getDataManager().fetchBatchStudents(getDataManager().getAccessToken(), batchCode,
            studentsType, mvpView.isActive() ?: 1, offset, PAGE_SIZE))
    }

    override fun fetchCourseStudents(courseId: Int, studentsType: String) {
        fetchPage(getDataManager().fetchCourseStudents(getDataManager().getAccessToken(), courseId,
            studentsType, mvpView.isActive() ?: 1, offset, PAGE_SIZE))
    }

    private fun fetchPage(request: Observable<StudentListModel>) {
        // Taken before the request, so a page fetched from offset 0 is reported as a first load
        // rather than a next page.
        val pagination = offset > 0
        loading = true
        mvpView.showLoading()
        compositeDisposable.add(request
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                loading = false
                // loading is cleared before the view check, so a response that arrives after
                // detach still unblocks the next fetch.
                if (!hasView()) return@subscribe
                mvpView.hideLoading()
                // Null data counts as an empty page: offset stays, hasMore becomes false and
                // showList is false.
                val page = response.data ?: StudentListModel.StudentList()
                offset += page.students.size
                // With offset 20, a full page of 20 moves offset to 40 and keeps hasMore true. A
                // page of 7 moves it to 27 and ends paging.
                hasMore = page.students.size >= PAGE_SIZE
                mvpView.onStudentsLoaded(page)
                mvpView.onDataLoaded(page.students.isNotEmpty(), pagination)
            }) { throwable ->
                loading = false
                if (!hasView()) return@subscribe
                mvpView.hideLoading()
                showFailure(throwable)
            })
    }

    override fun removeStudentFromBatch(studentId: Int, batchCode: String?) {
        update(getDataManager().removeBatchStudent(getDataManager().getAccessToken(), batchCode, studentId))
    }

    override fun updateStudentStatus(studentId: Int, batchCode: String?, isActive: Int) {
        update(getDataManager().updateBatchStudentStatus(getDataManager().getAccessToken(), batchCode,
            studentId, isActive))
    }

    override fun respondToJoinRequest(batchCode: String?, studentId: Int, accept: Boolean, acceptAll: Boolean) {
        update(getDataManager().answerJoinRequest(getDataManager().getAccessToken(), batchCode, studentId,
            accept, acceptAll))
    }

    private fun update(request: Observable<BaseResponseModel>) {
        mvpView.showLoading()
        compositeDisposable.add(request
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                if (!hasView()) return@subscribe
                mvpView.hideLoading()
                // A non-null server message is shown through showErrorMessage even on success,
                // before the view reloads.
                response.message?.let { mvpView.showErrorMessage(it) }
                mvpView.onBatchUpdated()
            }) { throwable ->
                if (!hasView()) return@subscribe
                mvpView.hideLoading()
                showFailure(throwable)
            })
    }

    private fun showFailure(throwable: Throwable) {
        // Prefers the RetrofitException's errorMessage. If that is null, or the throwable is of
        // another kind, its own message is passed, and that may also be null.
        mvpView.onError((throwable as? RetrofitException)?.errorMessage ?: throwable.message)
    }

    override fun isLoading(): Boolean = loading

    override fun hasMoreItems(): Boolean = hasMore

    override fun setHasMoreItems(hasMoreItems: Boolean) {
        hasMore = hasMoreItems
    }

    override fun resetPagination() {
        // Only offset returns to 0; hasMore keeps its value and is changed separately through
        // setHasMoreItems.
        offset = 0
    }

    /** This list has no search: the empty state always speaks of the batch. */
    override fun getSearchQuery(): String? = null

    override fun getOrgSettings(): OrgSettingsResponse.Data? = getDataManager().getOrgSettings()?.data

    override fun isCurrentUser(userId: Int): Boolean = getDataManager().getUserId() == userId

    /** The student list's events are the tutor's. */
    override fun shouldLogEvents(): Boolean = isTutor()

    companion object {
        // Both the size asked for in each request and the threshold that decides whether more
        // pages exist.
        const val PAGE_SIZE = 20
    }
}

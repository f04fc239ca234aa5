/*
 * Fetches a batch's current students on the io scheduler and hands them to the attached view on
 * the ui scheduler. The subscription is kept in the shared composite disposable. Both callbacks
 * return early if the view has gone.
 */
package app.ui.studentselect

import api.ApiService
import co.valmera.app.data.model.studentlist.StudentListModel
import constants.AppConstants
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject

/** The batch student picker's presenter: loads the batch's active students to pick from. */
open class StudentSelectionPresenter<V : StudentSelectionView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun attachView(view: V) = onAttach(view)

    fun loadStudents(batchCode: String?) {
        // Unlike the callbacks, this does not check hasView, so attachView must come first.
        mvpView.showLoading()
        // Asks for at most MAX_STUDENTS (500) students in one request.
        compositeDisposable.add(getDataManager().fetchBatchStudents(getDataManager().getAccessToken(),
            batchCode, AppConstants.StudentsType.CURRENT.value, 1, 0, MAX_STUDENTS)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                if (!hasView()) return@subscribe
                mvpView.hideLoading()
                // Null data becomes an empty list, so the view always gets a list.
                mvpView.showStudents(response.data ?: StudentListModel.StudentList())
            }) { throwable ->
                if (!hasView()) return@subscribe
                mvpView.hideLoading()
                // Prefers the RetrofitException's errorMessage and falls back to the throwable's
                // message, which may be null.
                mvpView.onError((throwable as? RetrofitException)?.errorMessage ?: throwable.message)
            })
    }

    companion object {
        const val MAX_STUDENTS = 500
    }
}

/*
 * Fetches the registered users, keeps only those whose type is the student type, and gives the
 * view new StudentBaseModel objects. Each holds only the user's id, name and mobile. Work runs on
 * the io scheduler, and results and errors arrive on the ui scheduler.
 */
package co.valmera.app.ui.tutor.feemanagement.feerecord.studentlist

import api.ApiService
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.data.network.retrofit.RetrofitException
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject
import co.valmera.app.data.model.base.StudentBaseModel
import constants.AppConstants

/** Loads the organisation's students (its registered users of the student type). */
open class StudentListPresenter<V : StudentListView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun fetchStudents() {
        mvpView.showLoading()
        compositeDisposable.add(getDataManager().registeredUsers(getDataManager().getAccessToken())
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                if (hasView()) {
                    // Reached only while a view is attached, so a response that arrives after
                    // detach is dropped.
                    mvpView.hideLoading()
                    val students = ArrayList<StudentBaseModel>()
                    // A missing data or users list gives an empty list, not an error.
                    response.data?.users?.filter { it.type == AppConstants.PersonType.STUDENT.value }?.forEach {
                        val student = StudentBaseModel()
                        student.id = it.id
                        student.name = it.name
                        student.mobile = it.mobile
                        students.add(student)
                    }
                    mvpView.onStudentsLoaded(students)
                }
            }, { throwable ->
                if (hasView()) {
                    mvpView.hideLoading()
                    // Errors other than RetrofitException only end the loading state.
                    if (throwable is RetrofitException) handleError(throwable, null, null)
                }
            }))
    }
}

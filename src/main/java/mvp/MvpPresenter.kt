/*
 * Drives payment and notification screens typed as MvpView, building each request with the data
 * manager's access token and reporting back through the view's callbacks. Each request first shows
 * loading on the view, runs on the io scheduler, returns on the ui scheduler and is kept in the
 * shared compositeDisposable. The answer is handled only while hasView is true, and loading is
 * hidden on success and on failure alike. Fee leads go through the inherited createLead.
 */
package mvp

import api.ApiService
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.data.network.retrofit.RetrofitException
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject
import com.google.gson.JsonObject
import co.valmera.app.R
import permissions.AppPermission

/**
 * Loads a student's instalments (due, upcoming, paid) for the payments screens, and the actions on
 * one: a reminder to the student, or the EzCred full-fee lead.
 */
open class MvpPresenter<V : MvpView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun attachView(view: V) = onAttach(view)

    /**
     * Returns the signed-in user's id; loadPayments falls back to the same value when given -1.
     */
    fun getUserId(): Int = getDataManager().getUserId()

    fun getPermissionItems(vararg permissions: String): Array<AppPermission> = getPermissionArray(*permissions)

    /** A userId or categoryId of -1 is left out: the signed-in user's own, in every category. */
    fun loadPayments(userId: Int, categoryId: Int) {
        // The view must be attached before this call, as in sendReminder and fetchLandingScreens,
        // because showLoading runs on it directly without a hasView check.
        mvpView.showLoading()
        // Example: loadPayments(-1, 7) asks for the signed-in user's payments in category 7, and
        // loadPayments(42, -1) asks for user 42 with a null category.
        compositeDisposable.add(getDataManager().fetchUserPayments(getDataManager().getAccessToken(),
            if (userId == -1) getDataManager().getUserId() else userId, if (categoryId == -1) null else categoryId)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                if (hasView()) {
                    mvpView.hideLoading()
                    if (response.data?.responseData == null) mvpView.onNoData()
                    else mvpView.onPaymentsLoaded(response.data?.responseData)
                }
            }, { throwable ->
                if (hasView()) {
                    mvpView.hideLoading()
                    // A failure shows the same empty state as a missing responseData. Only a
                    // RetrofitException is also passed to handleError; other errors show nothing
                    // more.
                    mvpView.onNoData()
                    if (throwable is RetrofitException) handleError(throwable, null, null)
                }
            }))
    }

    /** The EzCred lead of the instalment; its link opens where the user applies. */
    fun payFullFees(instalmentId: Int) = createLead(instalmentId)

    fun sendReminder(userFeeId: Int, instalmentId: Int, userId: Int) {
        // Body example: sendReminder(5, 9, 42) sends {"userFeeId": 5, "instalmentId": 9, "userId":
        // 42}.
        val body = JsonObject()
        body.addProperty("userFeeId", userFeeId)
        body.addProperty("instalmentId", instalmentId)
        body.addProperty("userId", userId)
        mvpView.showLoading()
        compositeDisposable.add(getDataManager().sendFeeReminder(getDataManager().getAccessToken(), body)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({
                // The response body is ignored, and the toast shows as soon as the call completes
                // without error.
                if (hasView()) {
                    mvpView.hideLoading()
                    mvpView.showToast(R.string.reminder_sent)
                }
            }, { throwable ->
                if (hasView()) {
                    mvpView.hideLoading()
                    if (throwable is RetrofitException) handleError(throwable, null, null)
                }
            }))
    }

    /** The screens a notification can open, for the landing screen picker. */
    fun fetchLandingScreens() {
        // response.data is handed to the view as it is, null included.
        mvpView.showLoading()
        compositeDisposable.add(getDataManager().fetchLandingScreens(getDataManager().getAccessToken())
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                if (hasView()) { mvpView.hideLoading(); mvpView.showLandingScreens(response.data) }
            }, { throwable ->
                if (hasView()) { mvpView.hideLoading(); if (throwable is RetrofitException) handleError(throwable, null, null) }
            }))
    }
}

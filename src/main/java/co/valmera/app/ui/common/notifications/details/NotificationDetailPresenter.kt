/*
 * Deletes a notification through the API using the stored access token. The call runs on the io
 * scheduler and its result is handled on the ui scheduler. Loading is shown first, then hidden
 * before either onDeleteSuccess or onDeleteFailed is called.
 */
package co.valmera.app.ui.common.notifications.details

import api.ApiService
import co.valmera.app.ui.base.BasePresenter
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject

/** Deletes a sent or scheduled notification for the detail screen. */
open class NotificationDetailPresenter<V : NotificationDetailView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun attachView(view: V) = onAttach(view)

    fun deleteNotification(id: String) {
        // mvpView is used here without a hasView check, so attachView must have run before
        // deleteNotification is called.
        mvpView.showLoading()
        compositeDisposable.add(getDataManager().deleteNotification(getDataManager().getAccessToken(), id)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({
                // hasView guards both callbacks. If the view detached before the response, the
                // outcome is dropped and loading is not hidden.
                if (hasView()) { mvpView.hideLoading(); mvpView.onDeleteSuccess() }
            }, {
                if (hasView()) { mvpView.hideLoading(); mvpView.onDeleteFailed() }
            }))
    }
}

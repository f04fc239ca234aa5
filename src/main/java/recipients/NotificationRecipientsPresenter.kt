/*
 * Fetches the notification recipients on each call and hands the response to the view, showing
 * loading while the call runs.
 */
package recipients

import api.ApiService
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject

/** Loads whom the tutor can send a notification to: app downloads, batches and courses. */
open class NotificationRecipientsPresenter<V : NotificationRecipientsView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /**
     * Both callbacks check hasView, because the view may have detached while the call ran. A
     * throwable that is not a RetrofitException reaches handleError as null.
     */
    fun fetchNotificationRecipients() {
        mvpView.showLoading()
        compositeDisposable.add(getDataManager().fetchNotificationRecipients(getDataManager().getAccessToken())
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                if (hasView()) { mvpView.hideLoading(); mvpView.onRecipientsLoaded(response) }
            }, { throwable ->
                if (hasView()) { mvpView.hideLoading(); handleError(throwable as? RetrofitException, null, null) }
            }))
    }
}

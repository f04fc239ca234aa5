package co.valmera.app.ui.common.notifications

import api.ApiService
import co.valmera.app.data.model.notifications.NotificationsResponse
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import constants.AppConstants
import io.reactivex.disposables.CompositeDisposable
import mvp.BaseMvpView
import schedulers.SchedulerProvider
import javax.inject.Inject

/**
 * The notification panel's presenter: whether the org lets tutors send notifications, and the
 * lists of received, sent and scheduled notifications (a received one is marked read when opened).
 */
open class NotificationsPresenter<V : BaseMvpView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun attachView(view: V) = onAttach(view)

    /** The org's notification panel setting: YES lets its tutors send and schedule notifications. */
    fun hasNotificationAccess(): Boolean =
        getOrgDetails()?.isNotificationPanel == AppConstants.YesNo.YES.value

    /** Creating takes the same org setting as seeing the Sent and Scheduled tabs. */
    fun getCreateNotificationPermission(): Int =
        getOrgDetails()?.isNotificationPanel ?: AppConstants.YesNo.NO.value

    /** The help chat is opened for the signed-in tutor. */
    fun getHelpChatParam(): String = getDataManager().getTutorId().toString()

    fun fetchNotifications(type: String, onLoaded: (NotificationsResponse.Data) -> Unit) {
        compositeDisposable.add(getDataManager().fetchNotifications(getDataManager().getAccessToken(), type)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                if (hasView()) onLoaded(response.data ?: NotificationsResponse.Data())
            }, { throwable ->
                if (hasView()) handleError(throwable as? RetrofitException, null, null)
            }))
    }

    fun markRead(id: String) {
        compositeDisposable.add(getDataManager().markNotificationRead(getDataManager().getAccessToken(), id)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({}, {}))
    }
}


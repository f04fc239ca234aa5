/*
 * Sends the create-notification screen's requests: an SMS count for the message text and type, and
 * the create or edit of the notification itself. Create and edit parse the screen's JSON text with
 * Gson and share send. send shows loading, runs on the io scheduler, returns on the ui scheduler,
 * hides loading and calls onSuccess or handleError while the view is attached. isPastTime allows
 * one minute of slack: a time 30 seconds ago still counts as not past, and one 61 seconds ago
 * counts as past.
 */
package notificationpresenter

import api.ApiService
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import permissions.AppPermission
import schedulers.SchedulerProvider
import java.util.Calendar
import javax.inject.Inject

/**
 * Creates or edits a notification (its JSON as the screen builds it) and counts the SMS that its
 * text takes.
 */
open class CreateNotificationsPresenter<V : CreateNotificationsView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun getLoggedInUser(): UserBaseModel = getUserBaseModel()

    fun getPermissionRequests(vararg permissions: String): Array<AppPermission> = getPermissionArray(*permissions)

    /** A time already gone (to the minute) cannot be scheduled. */
    fun isPastTime(calendar: Calendar): Boolean = calendar.timeInMillis < System.currentTimeMillis() - 60_000

    /**
     * No loading is shown, and a failed count is ignored: the error handler is empty, so the view
     * gets no callback.
     */
    fun getSmsCount(message: String, type: String) {
        val body = JsonObject()
        body.addProperty("message", message)
        body.addProperty("type", type)
        compositeDisposable.add(getDataManager().fetchSmsCount(getDataManager().getAccessToken(), body)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                if (hasView()) mvpView.onSmsCountLoaded(response.data)
            }, {}))
    }

    fun createNotification(json: String) {
        // Text that is not valid JSON makes Gson throw here, on the caller's thread, before any
        // request is made or loading is shown.
        send(getDataManager().createNotification(getDataManager().getAccessToken(), Gson().fromJson(json, JsonObject::class.java)))
    }

    fun editNotification(json: String, id: String?) {
        send(getDataManager().editNotification(getDataManager().getAccessToken(), id, Gson().fromJson(json, JsonObject::class.java)))
    }

    private fun send(request: io.reactivex.Observable<co.valmera.app.data.model.base.BaseResponseModel>) {
        mvpView.showLoading()
        compositeDisposable.add(request
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({
                if (hasView()) { mvpView.hideLoading(); mvpView.onSuccess() }
            }, { throwable ->
                if (hasView()) { mvpView.hideLoading(); handleError(throwable as? RetrofitException, null, null) }
            }))
    }
}

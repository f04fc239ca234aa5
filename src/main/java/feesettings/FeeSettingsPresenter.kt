/*
 * Builds a JSON body from fee settings and sends it through the data manager, with the view
 * showing loading until the call ends. getSettingsOwner picks a tutor id that can be passed as the
 * owner: the caretaker's id when one is set, else the signed-in tutor's. When the save succeeds
 * the view is told; a Retrofit error goes to the base presenter's handleError.
 */
package feesettings

import api.ApiService
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.data.network.retrofit.RetrofitException
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject
import co.valmera.app.data.model.payments.settings.FeeSettings
import com.google.gson.JsonObject

/** Saves the fee settings: the tax and the reminders (1, 3 and 7 days before a due date). */
open class FeeSettingsPresenter<V : PaymentNotificationsView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /** Whose settings these are: the tutor the settings were last fetched for, else the signed-in tutor. */
    fun getSettingsOwner(): Int {
        val caretakerTutorId = getDataManager().getCaretakerTutorId()
        // -1 is treated as no caretaker, e.g. caretaker 42 gives 42, caretaker -1 gives the tutor
        // id.
        return if (caretakerTutorId != -1) caretakerTutorId else getDataManager().getTutorId()
    }

    fun updateFeeSettings(settings: FeeSettings?, owner: Int) {
        // Null settings send no request and show no loading.
        if (settings == null) return
        val notifications = JsonObject()
        // Each reminder's flag is keyed by its day count as a string.
        notifications.addProperty("1", settings.notifications.get1())
        notifications.addProperty("3", settings.notifications.get3())
        notifications.addProperty("7", settings.notifications.get7())
        val body = JsonObject()
        body.addProperty("tutorId", owner)
        body.addProperty("tax", settings.tax)
        body.add("notifications", notifications)
        // Both callbacks hide this loading again.
        mvpView.showLoading()
        compositeDisposable.add(getDataManager().updateFeeSettings(getDataManager().getAccessToken(), body)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({
                // The response can arrive after the view has detached, so the view is touched only
                // while attached.
                if (hasView()) {
                    mvpView.hideLoading()
                    mvpView.onSettingsSaved()
                }
            }, { throwable ->
                if (hasView()) {
                    mvpView.hideLoading()
                    // Any other error only hides the loading and shows nothing.
                    if (throwable is RetrofitException) handleError(throwable, null, null)
                }
            }))
    }
}

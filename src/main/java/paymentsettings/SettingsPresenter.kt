package paymentsettings

import api.ApiService
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.data.network.retrofit.RetrofitException
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject
import com.google.gson.JsonObject
import mvp.BaseMvpView

/** The payment settings: the fee settings (BasePresenter.fetchFeeSettings) and the EzCred EMI switch. */
open class SettingsPresenter<V : BaseMvpView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun attachView(view: V) = onAttach(view)

    fun detachView() = onDetach()

    /** The signed-in tutor's id. */
    fun getCurrentTutorId(): Int = getDataManager().getTutorId()

    /** Sets up EzCred: the lead's link opens where the org applies. */
    fun enableEzEmi(instalmentId: Int?) = createLead(instalmentId)

    /** Turns EzCred EMI on or off; the settings as changed are shown again. */
    fun updateEzCreditStatus(feeSettingsId: Int, status: Int, tutorId: Int) {
        val body = JsonObject()
        body.addProperty("feeSettingsId", feeSettingsId)
        body.addProperty("status", status)
        body.addProperty("tutorId", tutorId)
        mvpView.showLoading()
        compositeDisposable.add(getDataManager().updateEzCreditStatus(getDataManager().getAccessToken(), body)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                if (hasView()) {
                    mvpView.hideLoading()
                    mvpView.onFeeSettingsFetched(response)
                }
            }, { throwable ->
                if (hasView()) {
                    mvpView.hideLoading()
                    if (throwable is RetrofitException) handleError(throwable, null, null)
                }
            }))
    }
}

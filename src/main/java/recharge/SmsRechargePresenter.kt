/*
 * Presenter for the SMS and live-hours recharge screen. Each fetch or recharge builds its call
 * with the stored access token and hands it to the private load. That load adds the common error
 * handling and passes on to the three-argument load inherited from BasePresenter. Success
 * callbacks go straight to the matching view method, and the recharge body uses the same three
 * keys as the common recharge screen.
 */
package recharge

import api.ApiService
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.JsonObject
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import utils.ViewUtils
import javax.inject.Inject

/** Loads the SMS credits (or live hours) and credits a paid recharge. */
class SmsRechargePresenter<V : SmsRechargeView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable), MvpPresenter<V> {

    /** The gateway takes INR only: an international organisation recharges through help and support. */
    override fun shouldRedirectToHelpAndSupport(): Boolean =
        ViewUtils.isTrue(getOrganizationDetails()?.isInternational)

    override fun getCurrentUser(): UserBaseModel = getUserBaseModel()

    /** Faculty members do not buy credits for the organisation. */
    override fun hasRechargePermission(): Boolean = !isFaculty()

    override fun fetchSmsDetails() {
        // it.data may be null, and showSmsDetails accepts a nullable value.
        load(getDataManager().fetchSmsDetails(getDataManager().getAccessToken())) { mvpView.showSmsDetails(it.data) }
    }

    override fun fetchLiveStreamDetails() {
        // The whole response is passed on, not just its data.
        load(getDataManager().fetchLiveStreamDetails(getDataManager().getAccessToken())) { mvpView.showLiveStreamData(it) }
    }

    override fun rechargeSms(paymentId: String, amount: Long, count: Long) {
        load(getDataManager().rechargeSms(getDataManager().getAccessToken(), body(paymentId, amount, count))) { mvpView.showSmsRechargeSuccess() }
    }

    override fun rechargeLiveStream(paymentId: String, amount: Long, count: Long) {
        load(getDataManager().rechargeLiveStream(getDataManager().getAccessToken(), body(paymentId, amount, count))) { mvpView.showLiveRechargeSuccess() }
    }

    /**
     * Holds the keys paymentId, amount and count as given; for example, amount 500 with count 1000
     * sends amount 500 and count 1000.
     */
    private fun body(paymentId: String, amount: Long, count: Long): JsonObject {
        val body = JsonObject()
        body.addProperty("paymentId", paymentId)
        body.addProperty("amount", amount)
        body.addProperty("count", count)
        return body
    }

    /**
     * A Retrofit failure goes to handleError; any other throwable shows its message through
     * showErrorMessage.
     */
    private fun <T : Any> load(call: Observable<T>, onLoaded: (T) -> Unit) = load(call, { throwable ->
        if (throwable is RetrofitException) handleError(throwable, null, null)
        else mvpView.showErrorMessage(throwable.message)
    }, onLoaded)
}

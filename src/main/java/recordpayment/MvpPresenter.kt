/*
 * Presenter of the record-payment screen. The screen sets transaction, receiptCalendar, remarks
 * and paymentMode, then calls recordPayment, which posts them for the transaction's id.
 * getTaxPercent reads the stored tax and, when it is unknown, starts at most one fee-settings
 * request per presenter. Results reach the view only while hasView holds.
 */
package recordpayment

import api.ApiService
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.data.network.retrofit.RetrofitException
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject
import co.valmera.app.data.model.payments.transactions.FeeTransaction
import com.google.gson.JsonObject
import constants.AppConstants
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/** Records an offline payment (mode, receipt date, remarks) against one instalment. */
open class MvpPresenter<V : RecordPaymentView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /**
     * Must be set before recordPayment; while it is null, recordPayment does nothing.
     */
    var transaction: FeeTransaction? = null
    /**
     * Defaults to the current time. Only its instant is sent, written as UTC.
     */
    var receiptCalendar: Calendar = Calendar.getInstance()
    var remarks: String? = null
    var paymentMode: AppConstants.PaymentMode = AppConstants.PaymentMode.CASH
    /**
     * Set before the first fee-settings request and never reset, so later calls do not repeat a
     * request that failed.
     */
    private var taxRequested = false

    fun attachView(view: V) = onAttach(view)

    fun getPrefs(): ApiService = getDataManager()

    /**
     * The tax percent of fees; -1 while it is not known, and then it is fetched once and the view
     * is told (onLoadingStarted) when it has come.
     */
    fun getTaxPercent(): Float {
        // A stored tax of -1 means unknown. The first call that sees -1 returns -1 at once, and
        // the real value arrives later through setTax.
        val tax = getDataManager().getTax()
        if (tax == -1f && !taxRequested) {
            taxRequested = true
            compositeDisposable.add(getDataManager().requestFeeSettings(getDataManager().getAccessToken(), null)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response ->
                    getDataManager().setTax(response.feeSettings.tax)
                    // The view can then call getTaxPercent again and get the stored value.
                    if (hasView()) mvpView.onLoadingStarted()
                }, { throwable ->
                    if (hasView() && throwable is RetrofitException) handleError(throwable, null, null)
                }))
        }
        return tax
    }

    fun recordPayment(tutorId: Int) {
        val fee = transaction ?: return
        // The literal 'Z' is only correct because the zone is set to UTC on the next line. For
        // example, 16:30 in UTC+5:30 is sent as 11:00:00.000Z.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH)
        format.timeZone = TimeZone.getTimeZone("UTC")
        val body = JsonObject()
        body.addProperty("paymentMode", paymentMode.getName())
        body.addProperty("receiptDate", format.format(receiptCalendar.time))
        body.addProperty("remarks", remarks)
        body.addProperty("sendSMS", fee.isSendSMS)
        body.addProperty("sendInvoice", fee.isSendInvoice)
        body.addProperty("tutorId", tutorId)
        mvpView.showLoading()
        compositeDisposable.add(getDataManager().recordPayment(getDataManager().getAccessToken(), fee.id, body)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({
                if (hasView()) {
                    mvpView.hideLoading()
                    // Success is always reported as true here; failures never call
                    // onPaymentRecorded.
                    mvpView.onPaymentRecorded(true, fee.isSendInvoice)
                }
            }, { throwable ->
                if (hasView()) {
                    mvpView.hideLoading()
                    // Any other throwable only hides the loading.
                    if (throwable is RetrofitException) handleError(throwable, null, null)
                }
            }))
    }
}

package co.valmera.app.ui.tutor.feemanagement.feerecord.installments

import api.ApiService
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.data.network.retrofit.RetrofitException
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject
import co.valmera.app.data.model.payments.feerecord.FeeRecord
import io.reactivex.Observable

/** Loads a fee record with the tax of fees, and saves its instalments. */
open class PaymentsInstallmentsPresenter<V : PaymentsInstallmentsView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun attachView(view: V) = onAttach(view)

    /** The stored record of the id (or the record given, when it is not stored yet) and the tax. */
    fun loadFeeRecord(record: FeeRecord) {
        val token = getDataManager().getAccessToken()
        val recordSource: Observable<FeeRecord> = if (record.id == -1) Observable.just(record)
        else getDataManager().fetchFeeRecord(token, record.id).map { it.feeRecord }
        // When the settings cannot be had, the tax is the one kept from before (-1 when unknown).
        val taxSource: Observable<Float> = getDataManager().requestFeeSettings(token, null).map { it.feeSettings.tax }
            .onErrorReturn { getDataManager().getTax() }
        mvpView.showLoading()
        compositeDisposable.add(Observable.zip(recordSource, taxSource) { r, t -> Pair(r, t) }
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ (loaded, tax) ->
                getDataManager().setTax(tax)
                if (hasView()) {
                    mvpView.hideLoading()
                    mvpView.onFeeRecordLoaded(loaded, tax)
                }
            }, { throwable ->
                if (hasView()) {
                    mvpView.hideLoading()
                    if (throwable is RetrofitException) handleError(throwable, null, null)
                }
            }))
    }

    fun saveFeeRecord(record: FeeRecord) {
        val token = getDataManager().getAccessToken()
        // A record not stored yet (id -1, from the new fee record screen) is created.
        val save = if (record.id == -1) getDataManager().createFeeRecord(token, record)
        else getDataManager().updateFeeRecord(token, record.id, record)
        load(save, { throwable -> if (throwable is RetrofitException) handleError(throwable, null, null) }) { response ->
            mvpView.onFeeRecordSaved(response.feeRecord)
        }
    }
}

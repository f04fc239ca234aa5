/*
 * Loads an enquiry's history for EnquiryHistoryView. fetchHistory shows loading, runs the request
 * on the io scheduler and handles the result on the ui scheduler. Both outcomes first check
 * hasView, so a response that arrives after the screen detaches is dropped.
 */
package co.valmera.app.ui.tutor.enquiry.details.history

import api.ApiService
import co.valmera.app.data.model.enquiry.EnquiryHistory
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import io.reactivex.disposables.CompositeDisposable
import mvp.BaseMvpView
import schedulers.SchedulerProvider
import javax.inject.Inject

/** The enquiry history screen. */
interface EnquiryHistoryView : BaseMvpView {
    fun onHistoryLoaded(history: ArrayList<EnquiryHistory>)
}

/** Loads an enquiry's history. */
class EnquiryHistoryPresenter<V : EnquiryHistoryView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun fetchHistory(enquiryId: Int) {
        mvpView.showLoading()
        compositeDisposable.add(getDataManager().fetchEnquiryHistory(getDataManager().getAccessToken(), enquiryId)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                if (hasView()) {
                    mvpView.hideLoading()
                    // A response without a list reports an empty one, so the screen shows its
                    // empty state.
                    mvpView.onHistoryLoaded(response.enquiryHistoryList ?: ArrayList())
                }
            }, { throwable ->
                if (hasView()) {
                    mvpView.hideLoading()
                    // A RetrofitException goes to the base class's handleError; other errors show
                    // their message.
                    if (throwable is RetrofitException) handleError(throwable, null, null)
                    else mvpView.showErrorMessage(throwable.message)
                }
            }))
    }
}

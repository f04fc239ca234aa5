/*
 * Saves an enquiry for EditEnquiryView. updateEnquiry copies five of its fields into a JSON body
 * and sends it with the enquiry's id. On success it parses the response's data member into an
 * Enquiry for onEnquiryUpdated. Results arrive on the ui scheduler and are dropped when no view is
 * attached.
 */
package co.valmera.app.ui.tutor.enquiry.edit

import api.ApiService
import co.valmera.app.data.model.enquiry.Enquiry
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import mvp.BaseMvpView
import schedulers.SchedulerProvider
import javax.inject.Inject

/** The edit enquiry screen. */
interface EditEnquiryView : BaseMvpView {
    fun onEnquiryUpdated(enquiry: Enquiry)
}

/** Saves an enquiry's details. */
class EditEnquiryPresenter<V : EditEnquiryView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun updateEnquiry(enquiry: Enquiry) {
        // Only these five fields are sent, and a null value becomes a JSON null member in the
        // body.
        val body = JsonObject()
        body.addProperty("name", enquiry.name)
        body.addProperty("mobile", enquiry.mobile)
        body.addProperty("subject", enquiry.subject)
        body.addProperty("source", enquiry.source)
        body.addProperty("notes", enquiry.notes)
        mvpView.showLoading()
        compositeDisposable.add(getDataManager().updateEnquiry(getDataManager().getAccessToken(), enquiry.id, body)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                if (hasView()) {
                    mvpView.hideLoading()
                    // Gson builds a new Enquiry from data; the enquiry that was sent is left
                    // unchanged.
                    mvpView.onEnquiryUpdated(Gson().fromJson(response.get("data"), Enquiry::class.java))
                }
            }, { throwable ->
                if (hasView()) {
                    mvpView.hideLoading()
                    // A RetrofitException goes to handleError; other errors show their message.
                    if (throwable is RetrofitException) handleError(throwable, null, null)
                    else mvpView.showErrorMessage(throwable.message)
                }
            }))
    }
}

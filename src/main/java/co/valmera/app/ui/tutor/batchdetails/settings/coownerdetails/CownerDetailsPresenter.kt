/*
 * Builds a JSON body from a caretaker's fields and posts it to the backend; the id is included
 * only when a caretaker is being changed. The request runs on the io scheduler and returns on the
 * ui scheduler. The view is touched only if it is still attached: the loading indicator is hidden,
 * then success is reported or a RetrofitException goes to the shared error handling.
 */
package co.valmera.app.ui.tutor.batchdetails.settings.coownerdetails

import api.ApiService
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.data.network.retrofit.RetrofitException
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject
import com.google.gson.JsonObject

/** Adds a caretaker of the fees or of the enquiries, or turns one's access on or off. */
open class CownerDetailsPresenter<V : CownerDetailsView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /** id -1 adds the caretaker; type: FEES or ENQUIRIES. */
    fun saveCaretaker(id: Int, type: String, name: String?, mobile: String?, isActive: Int) {
        val body = JsonObject()
        // -1 means a new caretaker, so no id key is sent. For example, id 7 adds "id": 7 to the
        // body.
        if (id != -1) body.addProperty("id", id)
        body.addProperty("type", type)
        body.addProperty("name", name)
        body.addProperty("mobile", mobile)
        body.addProperty("isActive", isActive)
        mvpView.showLoading()
        compositeDisposable.add(getDataManager().saveCaretaker(getDataManager().getAccessToken(), body)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({
                if (hasView()) {
                    mvpView.hideLoading()
                    mvpView.onCaretakerSaved()
                }
            }, { throwable ->
                if (hasView()) {
                    mvpView.hideLoading()
                    // Any other throwable only hides the loading indicator and shows no message.
                    if (throwable is RetrofitException) handleError(throwable, null, null)
                }
            }))
    }
}

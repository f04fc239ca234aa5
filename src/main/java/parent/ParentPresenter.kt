/*
 * The two public calls build the same trimmed JSON contact body through contact(), add one extra
 * field each, and pass the backend call to save(). save() shows loading, runs the call on the io
 * scheduler and reports on the ui scheduler. The view is read for its country code and for
 * showLoading before any hasView() check, so both calls expect a view to be attached.
 */
package parent

import api.ApiService
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.JsonObject
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject

/** Adds a parent to a student, or updates a parent's name and contact, on the backend. */
class ParentPresenter<V : ParentView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun addParent(name: String, mobile: String, email: String, studentId: Int) {
        val body = contact(name, mobile, email)
        body.addProperty("studentId", studentId)
        save(getDataManager().addParent(getDataManager().getAccessToken(), body))
    }

    fun updateParent(name: String, mobile: String, email: String, parentId: Int, type: Int) {
        val body = contact(name, mobile, email)
        body.addProperty("type", type)
        save(getDataManager().updateParent(getDataManager().getAccessToken(), parentId, body))
    }

    private fun contact(name: String, mobile: String, email: String) = JsonObject().apply {
        // Each field is trimmed. With country code 91, " +91 98765 43210 " becomes "98765 43210",
        // while "919876543210" has no plus and is kept whole.
        addProperty("name", name.trim())
        // A number entered with the organisation's code ("+91 ...") is kept without it.
        addProperty("mobile", mobile.trim().removePrefix("+${mvpView.getCountryIso()}").trim())
        addProperty("email", email.trim())
    }

    private fun save(call: Observable<*>) {
        mvpView.showLoading()
        compositeDisposable.add(call
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({
                // Both outcomes drop the result once the view is gone, so a screen closed
                // mid-request is left alone.
                if (!hasView()) return@subscribe
                mvpView.hideLoading()
                mvpView.onParentSaved()
            }, { throwable ->
                if (!hasView()) return@subscribe
                mvpView.hideLoading()
                // A throwable that is not a RetrofitException reaches handleError as null.
                handleError(throwable as? RetrofitException, null, null)
            }))
    }
}

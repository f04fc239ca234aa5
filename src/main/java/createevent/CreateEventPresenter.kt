/*
 * Loads the tutor's batches as BatchBaseModel items to pick from, and sends create and update
 * requests whose JSON body carries the event name, date-time and notify flag. Create and update
 * share one save path: it shows loading, hides it on success and then calls the view, and sends
 * failures to a common handler. Each response first checks that a view is still attached.
 */
package createevent

import api.ApiService
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import java.util.Calendar
import javax.inject.Inject

/** Loads the tutor's batches for the create-event screen and creates or updates the event in the backend. */
class CreateEventPresenter<V : CreateEventView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable), MvpPresenter<V> {

    override fun fetchBatches() {
        mvpView.showLoading()
        compositeDisposable.add(getDataManager().fetchUserBatches(getDataManager().getAccessToken(), null)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                if (!hasView()) return@subscribe
                mvpView.hideLoading()
                // Missing data or a missing batches list gives an empty list rather than an error.
                val batches = response.data?.batches.orEmpty().map { BatchBaseModel(it.id, it.batchCode, it.name) }
                mvpView.onBatchesSelected(ArrayList(batches))
            }) { showFailure(it) })
    }

    override fun createEvent(eventName: String, batches: ArrayList<BatchBaseModel>?, eventDateTime: String, notifyStudents: Boolean) {
        val picked = batches.orEmpty().filter { it.isSelected() }
        // With no selected batch, no request is made and loading is not shown.
        if (picked.isEmpty()) {
            mvpView.onBatchSelectionError()
            return
        }
        val body = eventBody(eventName, eventDateTime, notifyStudents)
        // Only create carries batchIds; updateEvent sends the name, date-time and notify flag
        // alone.
        body.add("batchIds", JsonArray().apply { picked.forEach { add(it.id) } })
        save(getDataManager().createEvent(getDataManager().getAccessToken(), body)) { mvpView.onEventCreated(true, false) }
    }

    override fun updateEvent(eventId: Int, eventDateTime: String, eventName: String, notifyStudents: Boolean) {
        save(getDataManager().updateEvent(getDataManager().getAccessToken(), eventId,
            eventBody(eventName, eventDateTime, notifyStudents))) { mvpView.onEventUpdated() }
    }

    private fun eventBody(eventName: String, eventDateTime: String, notifyStudents: Boolean) = JsonObject().apply {
        addProperty("name", eventName)
        addProperty("eventDateTime", eventDateTime)
        addProperty("notifyStudents", notifyStudents)
    }

    private fun save(request: Observable<BaseResponseModel>, onSaved: () -> Unit) {
        mvpView.showLoading()
        compositeDisposable.add(request
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({
                if (!hasView()) return@subscribe
                mvpView.hideLoading()
                onSaved()
            }) { showFailure(it) })
    }

    private fun showFailure(throwable: Throwable) {
        if (!hasView()) return
        mvpView.hideLoading()
        // Prefers the RetrofitException's errorMessage and falls back to the throwable's own
        // message, which may be null.
        mvpView.onError((throwable as? RetrofitException)?.errorMessage ?: throwable.message)
    }

    override fun isInvalidEventTime(calendar: Calendar, hour: Int, minute: Int): Boolean {
        // Cloned so the caller's calendar is not changed; seconds and milliseconds stay as they
        // are in the calendar, so 10:30 picked at 10:31 on the same day is invalid.
        val picked = calendar.clone() as Calendar
        picked.set(Calendar.HOUR_OF_DAY, hour)
        picked.set(Calendar.MINUTE, minute)
        return picked.before(Calendar.getInstance())
    }

    /**
     * Joins the selected names with ", ", as in "Maths, Physics"; with nothing selected the result
     * is an empty string.
     */
    override fun getSelectedBatchesText(batches: ArrayList<BatchBaseModel>?): String =
        batches.orEmpty().filter { it.isSelected() }.joinToString(", ") { it.getItemName() }
}

/*
 * Builds a JSON body for one kind of test change and sends each through send to the same update
 * call, keyed by batchTestId. updateTest carries times and SMS settings. updateSections carries
 * the serialized sections and duration. saveTest carries the practice paper's files and marks.
 * send shows loading, runs the request on the io scheduler with results on the ui scheduler, and
 * on success runs the caller's onSaved. onSaved passes a time string to returnTestTime.
 */
package testupdate

import api.ApiService
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.tests.TestSections
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.reactivex.Observable
import co.valmera.app.data.model.base.BaseResponseModel
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject

/** Saves a test's changed times, sections or practice paper (PUT v2/tests/{batchTestId}). */
open class UpdateTestPresenter<V : UpdateTestView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /** The data manager that the upload dialog sends the files through. */
    fun getUploader(): ApiService = getDataManager()

    /** The test's new times; the screen gets back the end time (for an offline test, its date). */
    fun updateTest(test: TestBaseModel, endTime: String?, timings: String?) {
        // Values come from the test object. The endTime parameter is only handed back to the view
        // on success.
        val body = JsonObject().apply {
            addProperty("startTime", test.startTime)
            addProperty("endTime", test.endTime)
            addProperty("resultTime", test.resultTime)
            addProperty("numberOfAttempts", test.numberOfAttempts)
            addProperty("sendSMS", test.sendSMS)
        }
        send(test.batchTestId, body) { mvpView.returnTestTime(endTime) }
    }

    /** The test's sections and duration (minutes). */
    fun updateSections(test: TestBaseModel, sections: ArrayList<TestSections>?, duration: Int) {
        val body = JsonObject().apply {
            // A null list is added as a JSON null element rather than left out.
            add("sections", Gson().toJsonTree(sections))
            addProperty("duration", duration)
        }
        send(test.batchTestId, body) { mvpView.returnTestTime(test.endTime) }
    }

    /** A practice paper's files, questions and marks per answer. */
    fun saveTest(attachments: ArrayList<Attachment>?, test: TestBaseModel, correctMarks: Double, incorrectMarks: Double,
                 partialMarks: Double, totalQuestions: Int, batchTestId: Int, testId: Int, batchId: Int) {
        val body = JsonObject().apply {
            // attachments is left out entirely when null, while an empty list is sent as [].
            attachments?.let { add("attachments", Gson().toJsonTree(it)) }
            addProperty("correctMarks", correctMarks)
            addProperty("incorrectMarks", incorrectMarks)
            addProperty("partialMarks", partialMarks)
            addProperty("numberOfQuestions", totalQuestions)
        }
        // Keyed by the batchTestId parameter, not by test.batchTestId.
        send(batchTestId, body) { mvpView.returnTestTime(test.endTime) }
    }

    private fun send(batchTestId: Int, body: JsonObject, onSaved: () -> Unit) {
        mvpView.showLoading()
        val call: Observable<BaseResponseModel> = getDataManager().updateTest(getDataManager().getAccessToken(), batchTestId, body)
        compositeDisposable.add(call
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({
                // onSaved runs only while a view is attached.
                if (hasView()) {
                    mvpView.hideLoading()
                    onSaved()
                }
            }, { throwable ->
                if (hasView()) {
                    mvpView.hideLoading()
                    // Only a RetrofitException reaches handleError; other failures just hide the
                    // loader.
                    if (throwable is RetrofitException) handleError(throwable, null, null)
                }
            }))
    }
}

/*
 * Loads what the create test screen needs and saves the test. Each request runs on the io
 * scheduler, reports on the ui scheduler and is held in compositeDisposable. Batch settings and
 * subjects are reads that call the view back. updateTest sends the test with its sections and
 * marks set, and uploadPracticePaper fills in the practice paper before going through updateTest.
 * Results that arrive after the view is detached are dropped.
 */
package presenter

import api.ApiService
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.batch.settings.BatchSettingsModel
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.tests.TestSections
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject

/** Creates a test: the batch's settings (who may edit it) and subjects, then the test itself. */
open class TestPresenter<V : TestView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun attachView(view: V) = onAttach(view)

    fun getUserId(): Int = getDataManager().getUserId()

    fun getTutorName(): String? = getDataManager().getUserName()

    /** Whether the org defines a test's sections after its time (OrganizationDetails.isDefineTest). */
    fun isDefineTestEnabled(): Boolean = getOrganizationDetails()?.isDefineTest == 1

    /** The batch's owner and co-owner permissions, from the batch's details. */
    fun loadBatchSettings(batchCode: String?) {
        // Without a batch code nothing is requested, and the view gets no callback.
        if (batchCode == null) return
        compositeDisposable.add(getDataManager().fetchBatchDetails(getDataManager().getAccessToken(), batchCode)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                val details = if (response.has("data") && response.get("data").isJsonObject) response.getAsJsonObject("data") else response
                // Only the owner is filled in, from ownerId, and the co-owner list is always
                // empty; a response without ownerId gives no owners.
                val owners = if (details.has("ownerId")) listOf(BatchSettingsModel.Owner(details.get("ownerId").asInt)) else emptyList()
                if (hasView()) mvpView.onBatchSettingsLoaded(BatchSettingsModel.BatchSettings(owners, emptyList()))
            }, { throwable ->
                if (hasView() && throwable is RetrofitException) handleError(throwable, null, null)
            }))
    }

    /** The subjects a test of the batch can be on. */
    fun loadBatchDetails(batchId: Int, courseId: Int) {
        compositeDisposable.add(getDataManager().fetchClassSubjects(getDataManager().getAccessToken(), batchId)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                val data = if (response.has("data") && response.get("data").isJsonObject) response.getAsJsonObject("data") else response
                // A generic TypeToken lets Gson build the list of NameId; a response without
                // subjects gives an empty list.
                val subjects: ArrayList<NameId> = if (data.has("subjects"))
                    Gson().fromJson(data.get("subjects"), object : TypeToken<ArrayList<NameId>>() {}.type) else arrayListOf()
                if (hasView()) mvpView.setSubjects(subjects)
            }, { throwable ->
                if (hasView() && throwable is RetrofitException) handleError(throwable, null, null)
            }))
    }

    /** Saves the new test (with its sections and total marks when they were defined). */
    fun updateTest(test: TestBaseModel?, sections: ArrayList<TestSections>?, marks: Int) {
        test ?: return
        // A negative marks value keeps the test's own maxMarks, and null sections keep its
        // sections. For example, uploadPracticePaper passes -1, so the maxMarks it has just set
        // stays.
        if (marks >= 0) test.maxMarks = marks.toDouble()
        if (sections != null) test.testSections = sections
        mvpView.showLoading()
        compositeDisposable.add(getDataManager().createTest(getDataManager().getAccessToken(), test)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                if (!hasView()) return@subscribe
                mvpView.hideLoading()
                // When the response carries no test, the test as sent is passed on; no sharing
                // data is given here.
                mvpView.onTestCreated(response.data ?: test, null)
            }, { throwable ->
                if (hasView()) {
                    mvpView.hideLoading()
                    // Only a RetrofitException reaches handleError; the loading indicator is
                    // hidden either way.
                    if (throwable is RetrofitException) handleError(throwable, null, null)
                }
            }))
    }

    /** A practice paper with its files and marks, saved as the new test. */
    fun uploadPracticePaper(attachments: ArrayList<Attachment>, test: TestBaseModel?, minMarks: Double, maxMarks: Double,
                            passMarks: Double, numberOfQuestions: Int) {
        test ?: return
        test.maxMarks = maxMarks
        // setPracticePaper takes the files, question count, min marks and pass marks, while
        // maxMarks is set on the test directly.
        test.setPracticePaper(attachments, numberOfQuestions, minMarks, passMarks)
        updateTest(test, null, -1)
    }
}

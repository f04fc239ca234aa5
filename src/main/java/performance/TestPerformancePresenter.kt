/*
 * Each operation follows one pattern: build any request body, possibly show loading, run the
 * backend call on the io scheduler and deliver on the ui scheduler. Then, only while hasView()
 * holds, it hides loading and reports to the view. Every subscription goes into
 * compositeDisposable. uploadMarks and saveSectionMarks use the same upload endpoint, the first
 * for a list of students and the second for one student with no loading indicator. Stats failures
 * reach the view; upload and delete failures reach handleError only as RetrofitExceptions, and
 * others are dropped.
 */
package performance

import api.ApiService
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.tests.TestSections
import co.valmera.app.data.model.tests.stats.StudentMarks
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject

/** Loads a test's results in its batch, sends its students' marks and deletes it. */
open class TestPerformancePresenter<V : TestPerformanceView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun isOwner(ownerId: Int): Boolean = getDataManager().getUserId() == ownerId

    fun fetchBatchStats(batchTestId: Int, search: String?, showLoading: Boolean, onlineTestType: Int) {
        // Loading is shown only on request, yet hideLoading runs on every outcome, so a quiet
        // refresh still hides an indicator that is already showing.
        if (showLoading) mvpView.showLoading()
        compositeDisposable.add(getDataManager().fetchTestStats(getDataManager().getAccessToken(), batchTestId)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                if (!hasView()) return@subscribe
                mvpView.hideLoading()
                val stats = response.data
                // A successful response with null data is reported as a fetch error, the same as a
                // failed call.
                if (stats == null) mvpView.onStatsFetchError() else mvpView.onStatsFetched(stats)
            }, {
                if (hasView()) {
                    mvpView.hideLoading()
                    mvpView.onStatsFetchError()
                }
            }))
    }

    /** Sends the marks ({"marks": [{userId, marks}]}); a student without marks is sent with null. */
    fun uploadMarks(testId: Int, params: Int, studentMarks: ArrayList<StudentMarks>, fragCallServer: Boolean,
                    allStudentIds: HashSet<Int>, onlineTestType: Int) {
        val marks = JsonArray()
        // One entry is made per element of studentMarks, in order, so a student listed twice is
        // sent twice.
        for (student in studentMarks) {
            marks.add(JsonObject().apply {
                addProperty("userId", student.userId)
                addProperty("marks", student.marks)
            })
        }
        // Two students give {"marks":[{"userId":5,"marks":40},{"userId":7,"marks":null}]}.
        val body = JsonObject().apply { add("marks", marks) }
        mvpView.showLoading()
        compositeDisposable.add(getDataManager().uploadTestMarks(getDataManager().getAccessToken(), testId, body)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({
                if (hasView()) {
                    mvpView.hideLoading()
                    // The result is always true; a failure never calls onMarksUploaded.
                    mvpView.onMarksUploaded(true)
                }
            }, { throwable ->
                if (hasView()) {
                    mvpView.hideLoading()
                    if (throwable is RetrofitException) handleError(throwable, null, null)
                }
            }))
    }

    /** A student's marks as the sum of their section marks. */
    fun saveSectionMarks(userId: Int, sections: ArrayList<TestSections>, subSectionGivenMarks: Int, test: TestBaseModel) {
        // Sections with null givenMarks count as 0, so 12.5, null and 7 give 19.5, and an empty
        // list gives 0.0.
        val total = sections.sumOf { it.givenMarks ?: 0.0 }
        val body = JsonObject().apply {
            add("marks", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("userId", userId)
                    addProperty("marks", total)
                })
            })
        }
        // The marks are posted under test.batchTestId. No loading is shown, so neither outcome
        // hides it.
        compositeDisposable.add(getDataManager().uploadTestMarks(getDataManager().getAccessToken(), test.batchTestId, body)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ if (hasView()) mvpView.onMarksUploaded(true) }, { throwable ->
                if (hasView() && throwable is RetrofitException) handleError(throwable, null, null)
            }))
    }

    fun deleteTest(batchTestId: Int, batchCode: String?, onlineTestType: Int) {
        mvpView.showLoading()
        compositeDisposable.add(getDataManager().deleteTest(getDataManager().getAccessToken(), batchTestId)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({
                if (hasView()) {
                    mvpView.hideLoading()
                    // The view hears only of success; a failed delete goes to handleError or is
                    // dropped.
                    mvpView.onTestDeleted()
                }
            }, { throwable ->
                if (hasView()) {
                    mvpView.hideLoading()
                    if (throwable is RetrofitException) handleError(throwable, null, null)
                }
            }))
    }
}

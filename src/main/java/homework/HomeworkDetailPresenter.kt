/*
 * Presents one homework to a HomeworkDetailView: its detail, its students fetched in numbered
 * pages, and its deletion, each through the data manager with the access token it supplies.
 * Results come back on the ui scheduler and reach the view only while one is attached, and only
 * RetrofitException failures go to handleError. A local broadcast receiver, registered in onAttach
 * and removed in onDetach, tells the view of an update whenever an API_UPDATE_HW broadcast
 * arrives. The paging state lives in page, more and loading, which fetchStudents keeps and
 * isLoading and hasMore expose.
 */
package homework

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import api.ApiService
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import schedulers.SchedulerProvider
import javax.inject.Inject

/**
 * Loads a homework's detail and its students page by page (search and status filter), and deletes it;
 * once the upload service has sent the homework's changes (API_UPDATE_HW) the screen hears onUpdateSuccess.
 */
open class HomeworkDetailPresenter<V : HomeworkDetailView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    private var loading = false
    private var more = true
    /**
     * The next page to request; it starts at 1 and goes up by one after each response that carries
     * data.
     */
    private var page = 1
    /**
     * The latest student fetch, kept so a newer call can cancel it.
     */
    private var fetchDisposable: Disposable? = null

    private val updateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (hasView()) mvpView.onUpdateSuccess(true)
        }
    }

    override fun onAttach(mvpView: V) {
        super.onAttach(mvpView)
        // Registered with the application context and paired with the unregister in onDetach.
        LocalBroadcastManager.getInstance(ValmeraApplication.getAppContext()).registerReceiver(updateReceiver, IntentFilter("API_UPDATE_HW"))
    }

    override fun onDetach() {
        LocalBroadcastManager.getInstance(ValmeraApplication.getAppContext()).unregisterReceiver(updateReceiver)
        super.onDetach()
    }

    fun isLoading(): Boolean = loading

    fun hasMore(): Boolean = more

    fun fetchAssignmentDetail(homeworkId: Int, batchCode: String?) {
        compositeDisposable.add(getDataManager().fetchAssignmentDetail(getDataManager().getAccessToken(), homeworkId)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                if (hasView()) response.data?.let { mvpView.showAssignmentDetail(it) }
            }, { throwable ->
                if (hasView() && throwable is RetrofitException) handleError(throwable, null, null)
            }))
    }

    /** replace: the first page, replacing the list; else the next page, appended. */
    fun fetchStudents(replace: Boolean, homeworkId: Int, search: String?, filterKey: String?) {
        if (replace) {
            page = 1
            more = true
        }
        loading = true
        // CompositeDisposable.remove also disposes, so a still-pending earlier fetch is dropped
        // and only this request can reach showStudents, e.g. a new search replacing a page 3 load.
        fetchDisposable?.let { compositeDisposable.remove(it) }
        compositeDisposable.add(getDataManager().fetchAssignmentStudents(getDataManager().getAccessToken(), homeworkId, page, search, filterKey)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                loading = false
                // With no data the page number and the more flag stay unchanged and the view hears
                // nothing.
                val data = response.data ?: return@subscribe
                val students = data.students
                // An empty or missing student list ends paging: a page of 20 students keeps more
                // true, a page of 0 sets it false, and page still advances either way.
                more = students != null && students.isNotEmpty()
                page++
                if (hasView()) mvpView.showStudents(replace, data)
            }, { throwable ->
                loading = false
                if (hasView() && throwable is RetrofitException) handleError(throwable, null, null)
            }).also { fetchDisposable = it })
    }

    fun deleteAssignment(homeworkId: Int) {
        // The loader is shown before the request and hidden on either outcome while a view is
        // attached.
        mvpView.showLoading()
        compositeDisposable.add(getDataManager().deleteAssignment(getDataManager().getAccessToken(), homeworkId)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({
                if (hasView()) {
                    mvpView.hideLoading()
                    mvpView.onAssignmentDeleted()
                }
            }, { throwable ->
                if (hasView()) {
                    mvpView.hideLoading()
                    if (throwable is RetrofitException) handleError(throwable, null, null)
                }
            }))
    }
}

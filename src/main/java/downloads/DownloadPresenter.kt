package downloads

import api.ApiService
import co.valmera.app.R
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.ui.common.offline.manager.OfflineDownloadManager
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import models.CourseDownloadGroup
import models.CourseItem
import schedulers.SchedulerProvider
import utils.OfflineUtils
import javax.inject.Inject

/** Reads and changes the offline store for the downloads screens. */
class DownloadPresenter<V : DownloadView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun attachView(view: V) = onAttach(view)

    fun organizationDetails(): OrganizationDetails? = getOrganizationDetails()

    /** The downloaded courses, each with the count of its items. */
    fun fetchDownloadedCourses() {
        load({ getDataManager().getOfflineCourseItems(null) }) { items ->
            val groups = ArrayList<CourseDownloadGroup>()
            items.groupBy { it.courseId }.forEach { (courseId, list) ->
                groups.add(CourseDownloadGroup(courseId, list.first().courseName, list.size))
            }
            mvpView.showDownloadedCourses(groups)
        }
    }

    /** Opens a course's files with its items. */
    fun fetchCourseContent(courseId: String, courseName: String?) {
        load({ getDataManager().getOfflineCourseItems(null).filter { it.courseId == courseId } }) {
            mvpView.openCourseFiles(ArrayList(it), courseName)
        }
    }

    /** An expired course's downloads are deleted (files and entries). */
    fun handleExpiredCourse(id: String) {
        load({
            val all = getDataManager().getOfflineCourseItems(null)
            val courseId = all.firstOrNull { it.id == id }?.courseId
            OfflineUtils.deleteOfflineItems(getDataManager(), all.filter { it.courseId == courseId })
            true
        }) { fetchDownloadedCourses() }
    }

    /** The network is back: the sync time is noted and the list is shown again. */
    fun syncDownloads(offlineManager: OfflineDownloadManager?, networkTimedOut: Boolean) {
        getDataManager().setLastSyncTime(System.currentTimeMillis())
        offlineManager?.resumeDownloads()
        mvpView.onNetworkRestored()
    }

    /** The items of the course of that name (all when null). */
    fun fetchContent(courseName: String?) {
        load({ getDataManager().getOfflineCourseItems(courseName) }) { mvpView.onListFetched(ArrayList(it)) }
    }

    /** Removes an item: its file and its entry; the list is read again. */
    fun removeContent(id: String, courseName: String?) {
        load({
            OfflineUtils.deleteOfflineItems(getDataManager(), getDataManager().getOfflineCourseItems(courseName).filter { it.id == id })
            true
        }) { fetchContent(courseName) }
    }

    /** The player reports the views itself (SubscriberUpdateService); nothing is kept here. */
    fun recordPlayback(content: CourseItem) {
    }

    /** A protected video's licence can only be synced with its licence server, which is not reachable. */
    fun syncContent(id: String, path: String, count: Int) {
        mvpView.showErrorMessage(mvpView.getViewContext()?.getString(R.string.drm_download_refused))
    }

    private fun <T : Any> load(read: () -> T, onLoaded: (T) -> Unit) {
        compositeDisposable.add(Observable.fromCallable(read)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ if (hasView()) onLoaded(it) }, { if (hasView()) mvpView.showErrorMessage(it.message) }))
    }
}

/*
 * Callbacks that a downloads presenter calls on its screen. Every method except showProgress2 and
 * hideProgress has an empty default, so each screen overrides only the ones it uses.
 */
package downloads

import models.CourseDownloadGroup
import models.CourseItem
import mvp.BaseMvpView

/** The downloads list (OfflineDownloadActivity) and a course's files (OfflineDownloadFilesActivity). */
interface DownloadView : BaseMvpView {
    /**
     * These two have no default, so every implementing screen must provide them, even one that
     * never shows progress.
     */
    fun showProgress2()
    fun hideProgress2() {}
    fun hideProgress()
    fun onDownloadsUpdated() {}
    fun onNetworkRestored() {}
    fun openCourseFiles(list: ArrayList<CourseItem>, courseName: String?) {}
    fun showDownloadedCourses(list: ArrayList<CourseDownloadGroup>) {}
    fun showCourseItems(list: ArrayList<CourseItem>) {}
    fun refreshContent() {}
    fun onListFetched(data: ArrayList<CourseItem>) {}
    fun onContentFetched(data: ArrayList<CourseItem>, path: String) {}
    fun onCourseGroupsFetched(downloadGroups: ArrayList<CourseDownloadGroup>) {}
    fun onEmpty() {}
}

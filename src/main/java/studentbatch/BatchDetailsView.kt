/*
 * Before a batch fetch the presenter calls setLoading(true) and showLoading. Afterwards it calls
 * setLoading(false) and hideLoading, then either onBatchLoaded or showError. Tab order and a
 * linked video's status arrive separately through onTabsOrderLoaded and handleResourceStatus.
 */
package studentbatch

import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.data.model.batch.list.ResourceStatusResponseModel
import co.valmera.app.data.model.batch.settings.BatchTabsOrderSettings
import co.valmera.app.data.model.days.Day
import mvp.BaseMvpView

/** A student's or parent's batch screen (StudentBatchDetailsActivity) as its presenter sees it. */
interface BatchDetailsView : BaseMvpView {
    /**
     * Receives the batch parsed from the response's data.batch object.
     */
    fun onBatchLoaded(batchDetail: BatchList)
    fun onTabsOrderLoaded(batchTabsOrderSettings: BatchTabsOrderSettings)
    /**
     * Called with the status of a video that a link opens.
     */
    fun handleResourceStatus(resourceStatusResponseModel: ResourceStatusResponseModel)
    fun isLoading(): Boolean
    fun setLoading(loading: Boolean)
    fun hideProgress3()
    fun showDays(days: ArrayList<Day>?, showAll: Boolean)
    fun setRefreshEnabled(enabled: Boolean)
    fun onEmptyState()
    fun setSwipeEnabled(enabled: Boolean)
    fun canShowContent(): Boolean
    fun hideEmptyState()
    fun showLoader()
    fun onDataCleared()
    fun onTabChanged(position: Int, selected: Boolean)
    fun isHomeworkTabOpen(): Boolean
    fun getCreatedDate(): String
}

package studentbatch

import api.ApiService
import co.valmera.app.R
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.Gson
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import utils.NetworkUtils
import javax.inject.Inject

/** Loads a batch and then its tabs for a student's or parent's batch screen, and a linked video's status. */
open class BatchDetailsPresenter<V : BatchDetailsView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun attachView(view: V) = onAttach(view)

    fun detachView() = onDetach()

    /** The signed-in user's stored data (their type and the like). */
    fun getUserData(): ApiService = getDataManager()

    /** The batch's videos tab is shown to students. */
    fun isResourcesAllowed(): Boolean = true

    /** No batch is kept offline, so a batch is always loaded from the backend. */
    fun isCacheAvailable(): Boolean = false

    fun isNetworkAvailable(): Boolean = mvpView.getViewContext()?.let { NetworkUtils.isNetworkAvailable(it) } ?: false

    fun fetchBatchDetails(batchCode: String) {
        if (!hasView()) return
        mvpView.setLoading(true)
        mvpView.showLoading()
        compositeDisposable.add(getDataManager().fetchBatchDetails(getDataManager().getAccessToken(), batchCode)
            .map { Gson().fromJson(it.getAsJsonObject("data").getAsJsonObject("batch"), BatchList::class.java) }
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({
                if (hasView()) { mvpView.setLoading(false); mvpView.hideLoading(); mvpView.onBatchLoaded(it) }
            }, {
                if (hasView()) { mvpView.setLoading(false); mvpView.hideLoading(); mvpView.showError(R.string.error_in_displaying_batch) }
            }))
    }

    fun fetchTabsOrder(batchCode: String?) {
        compositeDisposable.add(getDataManager().fetchBatchTabs(getDataManager().getAccessToken(), batchCode)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ if (hasView()) mvpView.onTabsOrderLoaded(it) }, {
                if (hasView()) mvpView.showError(R.string.error_in_displaying_batch)
            }))
    }

    /** The status of a video that a link opens in the batch. */
    fun openResource(videoKey: String, batchCode: String) {
        compositeDisposable.add(getDataManager().fetchResourceStatus(getDataManager().getAccessToken(), batchCode, videoKey)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ if (hasView()) mvpView.handleResourceStatus(it) }, {
                if (hasView()) mvpView.showError(R.string.inactive_resource_fallback_message)
            }))
    }
}

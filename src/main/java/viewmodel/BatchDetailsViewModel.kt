package viewmodel

import android.app.Application
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import api.ApiService
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.data.model.batch.list.ResourceStatusResponseModel
import co.valmera.app.data.model.batch.settings.BatchTabsOrderSettings
import co.valmera.app.data.model.days.Day
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.ui.base.Resource
import com.google.gson.Gson
import io.reactivex.disposables.CompositeDisposable
import permissions.PermissionRequest
import schedulers.SchedulerProvider
import javax.inject.Inject

/**
 * The tutor's batch screen (BatchDetailsActivity): loads the batch and then its tabs from the
 * backend, a linked video's status, and answers who may do what in the batch.
 */
class BatchDetailsViewModel @Inject constructor(
    private val dataManager: ApiService,
    private val schedulerProvider: SchedulerProvider,
    private val compositeDisposable: CompositeDisposable,
    private val application: Application
) : ViewModel() {

    private val batchDetails = MutableLiveData<Resource<BatchList>>()
    private val resourceStatus = MutableLiveData<Resource<ResourceStatusResponseModel>>()
    private val batchTabsOrder = MutableLiveData<Resource<BatchTabsOrderSettings>>()

    fun getBatchDetailsLiveData(): LiveData<Resource<BatchList>> = batchDetails

    fun getResourceStatusLiveData(): LiveData<Resource<ResourceStatusResponseModel>> = resourceStatus

    fun getBatchTabsOrderLiveData(): LiveData<Resource<BatchTabsOrderSettings>> = batchTabsOrder

    fun getDataManager(): ApiService = dataManager

    /** The batch of the code; the backend's answer is {"data": {"batch": {...}}}. */
    fun fetchBatchDetails(batchCode: String?, batchId: String?) {
        batchDetails.value = Resource.loading()
        compositeDisposable.add(dataManager.fetchBatchDetails(dataManager.getAccessToken(), batchCode)
            .map { Gson().fromJson(it.getAsJsonObject("data").getAsJsonObject("batch"), BatchList::class.java) }
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ batchDetails.value = Resource.success(it) }) { batchDetails.value = Resource.error(it) })
    }

    fun fetchBatchTabsOrder(batchCode: String?) {
        batchTabsOrder.value = Resource.loading()
        compositeDisposable.add(dataManager.fetchBatchTabs(dataManager.getAccessToken(), batchCode)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ batchTabsOrder.value = Resource.success(it) }) { batchTabsOrder.value = Resource.error(it) })
    }

    fun fetchResourceStatus(videoId: String, batchCode: String?) {
        resourceStatus.value = Resource.loading()
        compositeDisposable.add(dataManager.fetchResourceStatus(dataManager.getAccessToken(), batchCode, videoId)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ resourceStatus.value = Resource.success(it) }) { resourceStatus.value = Resource.error(it) })
    }

    /** Whether the signed-in user owns the batch (its owner's user id). */
    fun isBatchOwner(ownerId: Int?): Boolean = ownerId != null && ownerId == dataManager.getUserId()

    fun isAdmin(): Boolean = dataManager.isAdmin()

    /** A sub-admin edits every batch of the organisation. */
    fun hasEditAccess(): Boolean = dataManager.getSubAdmin() == 1

    /** The timings screen with its calendar is the one the app has. */
    fun isCalendarTimingsEnabled(): Boolean = true

    /** The videos tab is shown in the default tab set. */
    fun isResourcesEnabled(): Boolean = true

    fun getOrganizationDetails(): OrganizationDetails? = dataManager.getCachedOrganizationDetails()

    /** The weekly timings of the selected days, e.g. "Monday 10:00 - 11:00". */
    fun buildTimings(days: ArrayList<Day>): String =
        days.filter { it.isSelected }.joinToString("\n") { "${it.dayText} ${it.dayStartTime ?: ""} - ${it.dayEndTime ?: ""}" }

    fun getPermissionRequests(vararg permissions: String): Array<PermissionRequest> =
        permissions.map {
            PermissionRequest(it, ContextCompat.checkSelfPermission(application, it) == PackageManager.PERMISSION_GRANTED)
        }.toTypedArray()

    override fun onCleared() {
        compositeDisposable.dispose()
    }
}

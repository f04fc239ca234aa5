package co.valmera.app.ui.student.home

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import api.ApiService
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.tabs.BottomTabsResponse
import co.valmera.app.ui.base.Resource
import com.google.gson.JsonObject
import constants.AppConstants
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject

/**
 * The student's and the parent's home: loads the bottom tabs (for a parent, those of the selected
 * child, choosing the first child when none is selected yet), tells whether a batch code from a
 * notification can be opened, and carries the app's one-shot category and feedback flags.
 */
class StudentHomeViewModel @Inject constructor(
    private val dataManager: ApiService,
    private val schedulerProvider: SchedulerProvider,
    private val compositeDisposable: CompositeDisposable,
    private val application: Application
) : ViewModel() {

    private val bottomTabs = MutableLiveData<Resource<BottomTabsResponse>>()
    val bottomTabsLiveData: LiveData<Resource<BottomTabsResponse>> = bottomTabs

    /** 0: the batch of the code is the user's, open it; 1: it is not, go to the home tab. */
    private val tabIndex = MutableLiveData<Resource<Int>>()
    val tabIndexLiveData: LiveData<Resource<Int>> = tabIndex

    private val storeFlag = MutableLiveData<Boolean>()
    val storeFlagLiveData: LiveData<Boolean> = storeFlag

    private val feedbackFlag = MutableLiveData<Resource<Boolean>>()
    val feedbackFlagLiveData: LiveData<Resource<Boolean>> = feedbackFlag

    init {
        (application as? ValmeraApplication)?.let {
            storeFlag.value = it.shouldOpenCategory
            if (it.shouldOpenFeedback) feedbackFlag.value = Resource.success(true)
        }
        refreshTabs()
    }

    fun getUser(): UserBaseModel {
        val user = UserBaseModel()
        user.id = dataManager.getUserId()
        user.name = dataManager.getUserName()
        user.type = dataManager.getUserType()
        return user
    }

    fun refreshTabs() {
        bottomTabs.value = Resource.loading()
        val token = dataManager.getAccessToken()
        val isParent = dataManager.getUserType() == AppConstants.PersonType.PARENT.value
        val request: Observable<BottomTabsResponse> =
            if (isParent && dataManager.getSelectedStudentId() <= 0) {
                dataManager.fetchChildren(token).flatMap { response ->
                    selectFirstChild(response)
                    dataManager.fetchBottomTabs(token, selectedStudentId())
                }
            } else {
                dataManager.fetchBottomTabs(token, if (isParent) selectedStudentId() else null)
            }
        compositeDisposable.add(request
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ bottomTabs.value = Resource.success(it) }) { bottomTabs.value = Resource.error(it) })
    }

    private fun selectedStudentId(): Int? = dataManager.getSelectedStudentId().takeIf { it > 0 }

    /** Keeps the parent's children and selects the first one. */
    private fun selectFirstChild(response: JsonObject) {
        val children = response.getAsJsonObject("data")?.getAsJsonArray("children") ?: return
        dataManager.setChildren(children.toString())
        children.firstOrNull()?.asJsonObject?.get("studentId")?.let { dataManager.setSelectedStudentId(it.asInt) }
    }

    /** Posts 0 to tabIndexLiveData when the user may open the batch of the code, else 1. */
    fun handleBatchCode(batchCode: String?) {
        tabIndex.value = Resource.loading()
        compositeDisposable.add(dataManager.fetchBatchDetails(dataManager.getAccessToken(), batchCode)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ tabIndex.value = Resource.success(0) }) { tabIndex.value = Resource.success(1) })
    }

    override fun onCleared() {
        compositeDisposable.dispose()
    }
}

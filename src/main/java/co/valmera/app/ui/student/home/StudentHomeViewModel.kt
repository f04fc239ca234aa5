package co.valmera.app.ui.student.home

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import api.ApiService
import co.valmera.app.ValmeraApplication
import events.Event
import cache.BottomTabsCache
import co.valmera.app.data.model.base.ToolbarItem
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.common.InAppRoadblockResponse
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.login_signup_otp.TutorLoginDetails
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import co.valmera.app.data.model.tabs.BottomTabsResponse
import co.valmera.app.ui.base.Resource
import com.google.gson.JsonObject
import constants.AppConstants
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject
import permissions.AppPermission
import utils.PermissionUtils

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
    @get:JvmName("bottomTabsLiveDataValue")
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

    // ---- the tutor home (HomeActivity): its names for the live data above, its toolbar,
    // roadblocks, terms and conditions, and the signed-in tutor

    private val toolbarItems = MutableLiveData<Event<ArrayList<ToolbarItem>>>()
    private val appSharing = MutableLiveData<Event<AppSharingData>>()
    private val inAppRoadblocks = MutableLiveData<Resource<InAppRoadblockResponse>>()

    /** The terms page's URL, posted only while the user has not accepted the terms. */
    private val termsAndConditions = MutableLiveData<Resource<String>>()

    fun getBottomTabsLiveData(): LiveData<Resource<BottomTabsResponse>> = bottomTabs

    fun getDefaultTabLiveData(): LiveData<Resource<Int>> = tabIndex

    fun getOpenCategoryLiveData(): LiveData<Boolean> = storeFlag

    fun getCustomerFeedbackLiveData(): LiveData<Resource<Boolean>> = feedbackFlag

    fun getToolbarItemsLiveData(): LiveData<Event<ArrayList<ToolbarItem>>> = toolbarItems

    /** An achievement to offer for sharing; nothing in the app posts one yet. */
    fun getAppSharingLiveData(): LiveData<Event<AppSharingData>> = appSharing

    fun getInAppRoadblockLiveData(): LiveData<Resource<InAppRoadblockResponse>> = inAppRoadblocks

    fun getTermsAndConditionsLiveData(): LiveData<Resource<String>> = termsAndConditions

    fun getDataManager(): ApiService = dataManager

    /** The home was created (again): its toolbar is new, so its items are loaded. */
    fun onHomeCreated() {
        compositeDisposable.add(dataManager.fetchToolbarItems(dataManager.getAccessToken())
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ toolbarItems.value = Event(it.data?.toolbarItems ?: ArrayList()) }) {})
    }

    /** Once a session: the roadblocks and whether the terms are still to be accepted. */
    fun fetchInitialData() {
        (application as? ValmeraApplication)?.isFreshSession = false
        val token = dataManager.getAccessToken()
        inAppRoadblocks.value = Resource.loading()
        compositeDisposable.add(dataManager.fetchRoadblocks(token)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ inAppRoadblocks.value = Resource.success(it) }) { inAppRoadblocks.value = Resource.error(it) })
        compositeDisposable.add(dataManager.fetchTermsAndConditions(token)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                val data = response.getAsJsonObject("data")
                val accepted = data?.get("accepted")?.takeIf { !it.isJsonNull }?.asInt == 1
                val url = data?.get("url")?.takeIf { !it.isJsonNull }?.asString
                if (!accepted && !url.isNullOrEmpty()) termsAndConditions.value = Resource.success(url)
            }) { termsAndConditions.value = Resource.error(it) })
    }

    /** The tutor's tabs from the backend, kept in BottomTabsCache for the next home of this process. */
    fun fetchBottomTabs() {
        bottomTabs.value = Resource.loading()
        compositeDisposable.add(dataManager.fetchBottomTabs(dataManager.getAccessToken(), null)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({
                dataManager.setIsReviewer(it.data?.isReviewer ?: -1)
                BottomTabsCache.setBottomTabsResponse(it)
                bottomTabs.value = Resource.success(it)
            }) { bottomTabs.value = Resource.error(it) })
    }

    /** Same as handleBatchCode: posts the tab to open to getDefaultTabLiveData. */
    fun openBatchByCode(batchCode: String?) = handleBatchCode(batchCode)

    fun acceptTermsAndConditions() {
        compositeDisposable.add(dataManager.acceptTermsAndConditions(dataManager.getAccessToken())
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ termsAndConditions.value = null }) {})
    }

    /** The organisation's details as stored at sign-in, or null. */
    fun getCachedOrganizationDetails(): OrganizationDetails? = dataManager.getCachedOrganizationDetails()

    fun getOrganizationDetails(): OrganizationDetails? = getCachedOrganizationDetails()

    fun getTutorDetails(): TutorLoginDetails {
        val details = TutorLoginDetails()
        details.tutorId = dataManager.getTutorId()
        return details
    }

    fun isLoggedIn(): Boolean = dataManager.getLoggedInMode() == AppConstants.LoggedInMode.MODE_LOGGED_IN.type

    fun isGuest(): Boolean = dataManager.getPersonType() == AppConstants.PersonType.GUEST.value

    fun isOwner(): Boolean = dataManager.isOwner()

    fun isSubAdmin(): Boolean = dataManager.getSubAdmin() == 1

    fun buildPermissionRequests(vararg permissions: String): Array<AppPermission> =
        PermissionUtils.getPermissionEnums(*permissions)
}

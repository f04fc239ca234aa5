/*
 * Shared base for MVP presenters: it holds the attached screen, runs Rx calls on the io scheduler
 * and delivers results on the ui scheduler only while hasView is true, and reads and writes user,
 * organisation and token state through ApiService. Failed calls that raise a RetrofitException go
 * to handleError, handleUnauthorized or handleApiError. A 401 with an expired token goes to
 * refreshAuthToken, which stores the new token and replays the failed call through
 * handleBundleAction, keyed by an API name and a Bundle of arguments. Push topics are joined once
 * a Firebase token is obtained and left on logout, which also wipes stored user data and deletes
 * the token on another thread. onAttach must run before any method that touches mvpView, and
 * onDetach disposes the CompositeDisposable; RxJava disposes anything later added to a disposed
 * CompositeDisposable at once, so calls made after detach deliver nothing.
 */
package co.valmera.app.ui.base

import android.content.Context
import android.os.Bundle
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.jwplayer.HelpVideoData
import co.valmera.app.data.model.login_signup_otp.OrgDetailsResponse
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.network.retrofit.RetrofitException
import com.freshchat.consumer.sdk.Freshchat
import com.google.firebase.messaging.FirebaseMessaging
import io.reactivex.disposables.CompositeDisposable
import api.ApiService
import com.google.gson.Gson
import com.google.gson.JsonObject
import mvp.BaseMvpView
import mvp.DetachablePresenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import requests.RequestFactory
import utils.ViewUtils
import constants.AppConstants
import utils.OfflineUtils
import utils.PermissionUtils
import utils.ThreadUtils
import cache.DataCache
import permissions.AppPermission
import schedulers.SchedulerProvider
import java.net.SocketTimeoutException
import java.util.ArrayList
import javax.inject.Inject

/**
 * Open, so screens can override the logout, token refresh, error-mapping and organisation-saving
 * hooks; the injected CompositeDisposable belongs to this presenter, since onDetach disposes it.
 */
open class BasePresenter<V : BaseMvpView> @Inject constructor(
    private val dataManager: ApiService,
    val schedulerProvider: SchedulerProvider,
    val compositeDisposable: CompositeDisposable
) : DetachablePresenter<V> {

    /**
     * Set only by onAttach; reading it earlier throws UninitializedPropertyAccessException, which
     * is why callbacks check hasView first. onDetach does not reset it.
     */
    lateinit var mvpView: V

    // this can be used to launch coroutines in presenters
    var coroutineScope: CoroutineScope =
        CoroutineScope(Dispatchers.IO + Job())
        /**
         * The private setter keeps one scope per presenter with its own Job on the IO dispatcher;
         * onDetach cancels that Job, and coroutines launched in a cancelled scope do not run.
         */
        private set

    fun hasView(): Boolean {
        // Reports only whether the lateinit property was ever set, not whether the screen is still
        // alive.
        return ::mvpView.isInitialized
    }

    /**
     * Runs the call off the main thread with the screen's loading shown, then, while the screen is
     * attached, hands its result to onLoaded or its error to onError.
     */
    fun <T : Any> load(call: io.reactivex.Observable<T>, onError: (Throwable) -> Unit, onLoaded: (T) -> Unit) {
        // Touches mvpView directly, so load needs onAttach first; adding the subscription to
        // compositeDisposable lets onDetach cancel it.
        mvpView.showLoading()
        compositeDisposable.add(call
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                if (hasView()) {
                    mvpView.hideLoading()
                    onLoaded(response)
                }
            }, { throwable ->
                if (hasView()) {
                    mvpView.hideLoading()
                    onError(throwable)
                }
            }))
    }

    /**
     * Body for the device token update: for token "abc" with addDeviceType true it yields
     * {"deviceType":"android","deviceToken":"abc"}, and Gson stores a null token as JSON null.
     */
    fun buildTokenRequest(deviceToken: String?, addDeviceType: Boolean): JsonObject {
        val `object` = JsonObject()
        if (addDeviceType) {
            `object`.addProperty("deviceType", "android")
        }
        `object`.addProperty("deviceToken", deviceToken)
        return `object`
    }

    /**
     * Pairs the stored refresh token with the screen's organisation id, so it needs an attached
     * view; refreshAuthToken sends this body.
     */
    fun buildRefreshTokenRequest(): JsonObject {
        val refreshToken = getDataManager().getRefreshToken()
        val `object` = JsonObject()
        `object`.addProperty("refreshToken", refreshToken)
        `object`.addProperty("orgId", mvpView.getOrganizationId())
        return `object`
    }

    override fun getDataManager(): ApiService {
        return dataManager
    }

    /**
     * Replaces any earlier view; no other method assigns mvpView.
     */
    override fun onAttach(mvpView: V) {
        this.mvpView = mvpView
    }

    private fun dispatchRequest(secureTokenRequestBody: JsonObject?) {}

    /**
     * Ends every pending Rx request started here, so a logoutWhenDataCleared still in flight never
     * reaches logoutUser.
     */
    override fun onDetach() {
        compositeDisposable.dispose()
        coroutineScope.cancel()
    }

    /**
     * Clears the stored device token first, so it is set again only after the server accepts the
     * new one in refreshPushToken; a failed or null token fetch leaves it cleared and joins no
     * topics.
     */
    override fun registerPushToken(orgCode: String?) {
        getDataManager().setDeviceToken(null)
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener { task ->
            if (!task.isSuccessful) return@addOnCompleteListener
            if (task.result != null) {
                refreshPushToken(orgCode, task.result)
            }
        }
    }

    /**
     * Leaves the role topics for tutors, students and parents whatever the current user type; the
     * wl_ topics are only touched when orgCode is not "clp", matching the condition used when
     * joining them.
     */
    private fun unsubscribeFromTopics(orgCode: String) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(orgCode)
        FirebaseMessaging.getInstance().unsubscribeFromTopic("valmera_all")
        if (orgCode != "clp") {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("wl_all")
            FirebaseMessaging.getInstance().unsubscribeFromTopic("wl_tutors")
            FirebaseMessaging.getInstance().unsubscribeFromTopic("wl_students")
            FirebaseMessaging.getInstance().unsubscribeFromTopic("wl_parents")
        }
        FirebaseMessaging.getInstance().unsubscribeFromTopic("tutors")
        FirebaseMessaging.getInstance().unsubscribeFromTopic("students")
        FirebaseMessaging.getInstance().unsubscribeFromTopic("parents")
        FirebaseMessaging.getInstance().unsubscribeFromTopic("${orgCode}_tutors")
        FirebaseMessaging.getInstance().unsubscribeFromTopic("${orgCode}_students")
        FirebaseMessaging.getInstance().unsubscribeFromTopic("${orgCode}_parents")
    }

    /**
     * Reads back the JSON that saveOrganizationDetails stored; null or empty JSON gives null
     * without parsing, and the TypeToken subclass gives Gson the target type.
     */
    override fun getOrganizationDetails(): OrganizationDetails? {
        val json = getDataManager().getOrgDetailsJson()
        return if (!json.isNullOrEmpty()) Gson().fromJson(json, OrganizationDetailsTypeToken().type)
        else null
    }

    /**
     * Gives the same result as getOrganizationDetails; isPaymentEnabled reads through this method,
     * so an override here changes that check.
     */
    override fun getOrgDetails(): OrganizationDetails? {
        return getOrganizationDetails()
    }

    /**
     * With a non-empty token it leaves the unregistered user topics, then joins the general topics
     * and those for the stored user type. For example, a tutor in a premium org with code "abc"
     * joins abc, valmera_all, wl_all, tutors, abc_tutors, pro_tutors, abc_pro_tutors, wl_tutors
     * and wl_pro_tutors.
     */
    private fun refreshPushToken(orgCode: String?, deviceToken: String?) {
        if (ViewUtils.isNotEmpty(deviceToken)) {
            // String templates turn a null orgCode into the text "null", so prefixed topics here
            // and below become names such as "null_unregistered_user"; only the bare org topic is
            // skipped for null.
            FirebaseMessaging.getInstance().unsubscribeFromTopic("${orgCode}_$UNREGISTERED_USERS")
            FirebaseMessaging.getInstance().unsubscribeFromTopic(UNREGISTERED_USERS)
            if (orgCode != null) {
                FirebaseMessaging.getInstance().subscribeToTopic(orgCode)
            }
            FirebaseMessaging.getInstance().subscribeToTopic("valmera_all")
            if (orgCode != "clp") {
                FirebaseMessaging.getInstance().subscribeToTopic("wl_all")
            }

            when {
                // Only the first matching user type applies; guests and any other type join no
                // role topics.
                getDataManager().getUserType() == AppConstants.PersonType.TUTOR.value -> {
                    FirebaseMessaging.getInstance().subscribeToTopic("tutors")
                    FirebaseMessaging.getInstance().subscribeToTopic("${orgCode}_tutors")
                    // Premium is decided by the stored business type, so it must be saved before
                    // this runs to pick the pro topics.
                    if (isPremiumOrg()) {
                        FirebaseMessaging.getInstance().subscribeToTopic("pro_tutors")
                        FirebaseMessaging.getInstance().subscribeToTopic("${orgCode}_pro_tutors")
                    } else {
                        FirebaseMessaging.getInstance().subscribeToTopic("non_pro_tutors")
                        FirebaseMessaging.getInstance().subscribeToTopic("${orgCode}_non_pro_tutors")
                    }
                    if (orgCode != "clp") {
                        FirebaseMessaging.getInstance().subscribeToTopic("wl_tutors")
                        if (isPremiumOrg()) {
                            FirebaseMessaging.getInstance().subscribeToTopic("wl_pro_tutors")
                        } else {
                            FirebaseMessaging.getInstance().subscribeToTopic("wl_non_pro_tutors")
                        }
                    }
                }
                getDataManager().getUserType() == AppConstants.PersonType.STUDENT.value -> {
                    FirebaseMessaging.getInstance().subscribeToTopic("students")
                    FirebaseMessaging.getInstance().subscribeToTopic("${orgCode}_students")
                    if (orgCode != "clp") {
                        FirebaseMessaging.getInstance().subscribeToTopic("wl_students")
                    }
                }
                getDataManager().getUserType() == AppConstants.PersonType.PARENT.value -> {
                    FirebaseMessaging.getInstance().subscribeToTopic("parents")
                    FirebaseMessaging.getInstance().subscribeToTopic("${orgCode}_parents")
                    if (orgCode != "clp") {
                        FirebaseMessaging.getInstance().subscribeToTopic("wl_parents")
                    }
                }
            }

            // The token also goes to Freshchat, but only with an attached view, since Freshchat
            // needs a Context.
            if (::mvpView.isInitialized && deviceToken != null) {
                val context: Context? = mvpView.getViewContext()
                if (context != null) {
                    Freshchat.getInstance(context).setPushRegistrationToken(deviceToken)
                }
            }

            // The token is stored locally only once the server accepts it; errors are ignored,
            // leaving it null as registerPushToken set it, and no view callback runs.
            compositeDisposable.add(getDataManager().requestUpdateDeviceToken(getDataManager().getAccessToken(),
                    buildTokenRequest(deviceToken, true))
                    .subscribeOn(schedulerProvider.io())
                    .observeOn(schedulerProvider.ui())
                    .subscribe({ baseResponseModel ->
                        getDataManager().setDeviceToken(deviceToken)
                    }, {}))
        }
    }

    /**
     * Standard logout that also redirects to login.
     */
    override fun logout(showMessage: Boolean) {
        logoutOrClearData(showMessage, true)
    }

    /**
     * Students with stored offline items go through logoutWhenDataCleared, so those items are
     * deleted before logoutUser runs; everyone else logs out at once. For example, a student with
     * 3 offline items takes the first path, while a tutor with 3 takes the second.
     */
    open fun logoutOrClearData(showMessage: Boolean, shouldRedirect: Boolean) {
        ValmeraApplication.isLogoutInProgress = false
        if (getDataManager().getOfflineItemCount() > 0L && isStudent()) {
            logoutWhenDataCleared(showMessage, shouldRedirect)
        } else {
            logoutUser(showMessage, shouldRedirect)
        }
    }

    /**
     * Both the fetch and the deletion run on the io scheduler, and logoutUser is then posted to
     * the UI thread whether the fetch succeeded or failed, so a failed fetch still logs out
     * without deleting items.
     */
    fun logoutWhenDataCleared(showMessage: Boolean, shouldRedirect: Boolean) {
        compositeDisposable.add(getDataManager().getOfflineItems()
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.io())
                .subscribe({ list ->
                    if (list != null) {
                        OfflineUtils.deleteOfflineItems(getDataManager(), list)
                    }
                    ThreadUtils.runOnUiThread { logoutUser(showMessage, shouldRedirect) }
                }, {
                    ThreadUtils.runOnUiThread { logoutUser(showMessage, shouldRedirect) }
                }))
    }

    /**
     * Order matters: the id, name, phone, email and login mode flag are read before clearUserData
     * and clearPreferences wipe them, so the last login details can be saved again and the right
     * saved login removed afterwards.
     */
    private fun logoutUser(showMessage: Boolean, shouldRedirect: Boolean) {
        if (showMessage) mvpView.showToast(R.string.you_have_been_logged_out)
        if (::mvpView.isInitialized) Freshchat.resetUser(mvpView.getViewContext())
        // Topics are left using the application-wide org code, not a value passed in.
        val orgCode: String = ValmeraApplication.ORG_CODE
        unsubscribeFromTopics(orgCode)
        getDataManager().setLoggedInMode(AppConstants.LoggedInMode.MODE_LOGGED_OUT)
        ValmeraApplication.isLoggedIn = false
        val loggedInMode = getDataManager().getLoginModeFlag()
        val userId = getDataManager().getUserId()
        val userName = getDataManager().getUserName()
        val userPhone = getDataManager().getUserPhone()
        val userEmail = getDataManager().getUserEmail()
        getDataManager().clearUserData()
        getDataManager().saveLastLoginDetails(userName, userEmail, userPhone)
        getDataManager().clearPreferences()
        if (shouldRedirect) mvpView.redirectToLogin()
        mvpView.onLogout()
        // A login mode flag equal to YesNo.YES clears every saved login and tells the view;
        // otherwise only this user's saved login is removed.
        if (loggedInMode == AppConstants.YesNo.YES.value) {
            getDataManager().clearSavedLogins()
            mvpView.onSavedLoginsCleared()
        } else {
            getDataManager().removeSavedLogin(userId)
        }
        DataCache.clear()
        // Token deletion runs on its own thread, so logoutUser returns without waiting for it.
        FcmResetThread().start()
    }

    class MvpViewNotAttachedException : RuntimeException("Please call Presenter.onAttach(MvpView) before" + " requesting data to the Presenter")

    override fun isPremiumOrg(): Boolean {
        /**
         * Case-insensitive match on the stored business type, so "Premium" also counts.
         */
        return getDataManager().getBusinessType().equals("premium", true)
    }

    override fun isFaculty(): Boolean {
        return getDataManager().getBusinessType().equals("faculty", true)
    }

    override fun getHelpVideos(): ArrayList<HelpVideoData> {
        return getDataManager().getHelpVideos()
    }

    /**
     * On success it resets the shared retry counter raised by handleApiError, caches the response
     * only when isFirstTime is false, then persists the details. Failures go to handleApiError
     * with an empty Bundle and API_ORG_DETAILS, so a retry or token refresh can call this again
     * through handleBundleAction.
     */
    override fun fetchOrgDetails(isFirstTime: Boolean) {
        mvpView.showLoading()

        compositeDisposable.add(getDataManager().requestOrgDetails(getDataManager().getAccessToken())
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ organizationDetailsResponse: OrgDetailsResponse ->
                    if (hasView()) {
                        // retryCount is application-wide, so a successful org fetch on any screen
                        // resets the limit counted in handleApiError.
                        if (ValmeraApplication.retryCount > 0) ValmeraApplication.retryCount = 0
                        mvpView.hideLoading()
                        if (!isFirstTime) DataCache.setOrgDetails(organizationDetailsResponse)
                        saveOrganizationDetails(organizationDetailsResponse.orgDetailsData!!.organizationDetails)
                        mvpView.onOrgDetailsUpdated()
                    }
                }) { throwable: Throwable? ->
                    if (hasView()) {
                        mvpView.hideLoading()
                        // Only RetrofitException failures reach handleApiError; any other error
                        // just hides loading.
                        if (throwable is RetrofitException) handleApiError(throwable, Bundle(), API_ORG_DETAILS)
                    }
                })
    }

    /**
     * A caretakerId of -1 is sent as null. On success the tax and the caretaker id, even -1, are
     * stored for getTaxValue. On failure the id goes into the Bundle under CARETAKER_TUTOR_ID, so
     * handleBundleAction can repeat this call after a token refresh.
     */
    override fun fetchFeeSettings(caretakerId: Int) {
        mvpView.showLoading()
        compositeDisposable.add(getDataManager().requestFeeSettings(getDataManager().getAccessToken(), if (caretakerId == -1) null else caretakerId)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response ->
                    if (hasView()) {
                        getDataManager().setTax(response.feeSettings.tax)
                        getDataManager().setCaretakerTutorId(caretakerId)
                        mvpView.hideLoading()
                        mvpView.onTaxSettingsFetched()
                        mvpView.onFeeSettingsFetched(response)
                    }
                }, { throwable ->
                    if (hasView()) {
                        mvpView.hideLoading()
                        mvpView.showToast(R.string.error_fetching_tax_settings)
                        mvpView.onTaxSettingsError()
                        val extras = Bundle()
                        extras.putInt("CARETAKER_TUTOR_ID", caretakerId)
                        if (throwable is RetrofitException) handleError(throwable, extras, API_FEE_SETTINGS)
                    }
                }))
    }

    override fun createLead(instalmentId: Int?) {
        // With a null instalmentId an empty JSON object is sent.
        val `object` = JsonObject()
        if (instalmentId != null) {
            `object`.addProperty("instalmentId", instalmentId)
        }
        mvpView.showLoading()
        compositeDisposable.add(getDataManager().requestCreateLead(getDataManager().getAccessToken(), `object`)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ createLeadResponse ->
                    if (hasView()) {
                        mvpView.hideLoading()
                        mvpView.onLeadCreated(createLeadResponse)
                    }
                }, { throwable ->
                    if (hasView()) {
                        mvpView.hideLoading()
                        // Only RetrofitException failures show the server's message; other errors
                        // just hide loading.
                        if (throwable is RetrofitException) mvpView.showErrorMessage(throwable.errorMessage)
                    }
                }))
    }

    /**
     * Turns a failure into a view message. A 401 with an expired token starts refreshAuthToken
     * instead of showing anything, other HTTP errors show the server message when present, network
     * and other kinds show fixed strings, and a null exception shows the default API error.
     */
    override fun handleError(e: RetrofitException?, extras: Bundle?, apiName: String?) {
        if (e == null) {
            mvpView.showError(R.string.api_default_error)
            return
        }
        if (e.kind == RetrofitException.Kind.HTTP) {
            if (e.code == 401 && e.isTokenExpired) {
                refreshAuthToken(extras, apiName)
            } else if (e.errorMessage != null) {
                mvpView.onError(e.errorMessage)
            } else {
                mvpView.showError(R.string.some_error)
            }
        } else if (e.kind == RetrofitException.Kind.NETWORK) {
            if (e.cause is SocketTimeoutException) {
                mvpView.showError(R.string.connection_error)
            } else {
                mvpView.showError(R.string.connection_error)
            }
        } else {
            mvpView.showError(R.string.some_error)
        }
    }

    /**
     * Reacts only to an HTTP 401 with an expired token; every other case shows nothing.
     */
    open fun handleUnauthorized(e: RetrofitException?, extras: Bundle?, apiName: String?) {
        if (e == null) return
        if (e.kind == RetrofitException.Kind.HTTP) {
            if (e.code == 401 && e.isTokenExpired) refreshAuthToken(extras, apiName)
        }
    }

    // after 3 gateway errors or timeouts an interruption is reported instead
    open fun handleApiError(e: RetrofitException?, extras: Bundle?, apiName: String?) {
        // Missing extras or apiName make it a no-op, since the retry view needs both. With
        // retryCount at 2, a 503 raises it to 3 and still shows SOMETHING_WENT_WRONG; the next 503
        // or timeout shows INTERRUPTION until fetchOrgDetails succeeds and resets the counter.
        if (e == null || extras == null || apiName == null) return
        if (e.kind == RetrofitException.Kind.HTTP) {
            when (e.code) {
                502, 503, 504 ->
                    if (ValmeraApplication.retryCount < 3) {
                        ValmeraApplication.retryCount++
                        mvpView.showRetryView(extras, apiName, AppConstants.ErrorType.SOMETHING_WENT_WRONG.value)
                    } else {
                        mvpView.showRetryView(extras, apiName, AppConstants.ErrorType.INTERRUPTION.value)
                    }
                // A 401 whose token is not expired shows nothing.
                401 -> {
                    if (e.isTokenExpired) refreshAuthToken(extras, apiName)
                }
                510 -> mvpView.showRetryView(extras, apiName, AppConstants.ErrorType.UPDATE_MODE.value)
                else -> mvpView.showRetryView(extras, apiName, AppConstants.ErrorType.SOMETHING_WENT_WRONG.value)
            }
        } else if (e.kind == RetrofitException.Kind.NETWORK) {
            if (e.cause is SocketTimeoutException) {
                if (ValmeraApplication.retryCount < 3) {
                    ValmeraApplication.retryCount++
                    mvpView.showRetryView(extras, apiName, AppConstants.ErrorType.SOMETHING_WENT_WRONG.value)
                } else {
                    mvpView.showRetryView(extras, apiName, AppConstants.ErrorType.INTERRUPTION.value)
                }
            } else {
                mvpView.showRetryView(extras, apiName, AppConstants.ErrorType.SOMETHING_WENT_WRONG.value)
            }
        } else {
            mvpView.showRetryView(extras, apiName, AppConstants.ErrorType.SOMETHING_WENT_WRONG.value)
        }
    }

    override fun sendEventRequest(batchId: Int?, type: String?, chatId: String?, entityId: String?, entityType: String?) {
        if (hasView() && isStudent()) dispatchRequest(RequestFactory.buildEventRequest(batchId, type, chatId, entityId, entityType))
    }

    override fun sendSyncRequest(classType: Int?, limit: Int?, batchId: Int?, localDbSize: Int?, entityDbSize: Int?, folderId: Int?, filterAttr: String?, sortOrder: String?) {
        if (hasView() && isStudent()) dispatchRequest(RequestFactory.buildSyncRequest(classType, limit, batchId, localDbSize, entityDbSize, folderId, filterAttr, sortOrder))
    }

    /**
     * On success it stores the new token and expiry, replays the failed call through
     * handleBundleAction, then hides loading; if the refresh itself fails, the user is logged out
     * with a message.
     */
    open fun refreshAuthToken(extras: Bundle?, apiName: String?) {
        mvpView.showLoading()
        compositeDisposable.add(getDataManager().requestAuthToken(buildRefreshTokenRequest())
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ authTokenModel ->
                    getDataManager().setAccessToken(authTokenModel.authToken.token)
                    getDataManager().setTokenExpiryTime(authTokenModel.authToken.tokenExpiryTime)
                    handleBundleAction(extras, apiName)
                    mvpView.hideLoading()
                }, {
                    mvpView.hideLoading()
                    logout(true)
                }))
    }

    /**
     * Routes a replay by apiName: the two companion names are handled here, with fee settings
     * reading CARETAKER_TUTOR_ID from the bundle (getInt gives 0 if the key is absent). Any other
     * name goes to retryApiCall and then shows a retry view.
     */
    override fun handleBundleAction(bundle: Bundle?, apiName: String?) {
        if (apiName == API_FEE_SETTINGS) {
            if (bundle != null) {
                fetchFeeSettings(bundle.getInt("CARETAKER_TUTOR_ID"))
            }
        } else if (apiName == API_ORG_DETAILS) {
            fetchOrgDetails()
        } else if (bundle != null && apiName != null) {
            retryApiCall(bundle, apiName)
            mvpView.showRetryView(bundle, apiName, AppConstants.ErrorType.SOMETHING_WENT_WRONG.value)
        }
    }

    /**
     * Empty here, so other API names replay nothing unless a subclass overrides it.
     */
    override fun retryApiCall(extras: Bundle?, apiName: String?) {}

    /**
     * Copies the details field by field into ApiService storage, plus the whole object as JSON for
     * getOrganizationDetails; null details leave storage unchanged.
     */
    open fun saveOrganizationDetails(details: OrganizationDetails?) {
        if (details != null) {
            val manager = getDataManager()
            manager.setIsStoreEnabled(details.isStoreEnabled)
            manager.setIsGroupStudyEnabled(details.isGroupStudyEnabled)
            manager.setOrgDetailsJson(Gson().toJson(details))
            manager.setHelpVideos(details.helpVideos)
            manager.setYoutubeKey(details.youtubeKey)
            manager.setIsWatermarkActive(details.isWatermarkActive)
            manager.setTotalStudents(details.totalStudents)
            manager.setOrgCreatedDate(details.orgCreatedDate)
            manager.setTotalSignedUp(details.totalSignedUp)
            manager.setTotalStudyMaterial(details.totalStudyMaterial)
            manager.setAppUsageStartDate(details.appUsageStartDate)
            manager.setYoutubeHtml(details.youtubeHtml)
            manager.setIsWebSocketEnabled(details.isWebSocketEnabled)
            manager.setFacebookAppId(details.facebookAppId)
            manager.setFacebookClientToken(details.facebookClientToken)
            manager.setRestrictScreenCast(details.restrictScreenCast)
            manager.setCurrencySymbol(details.currencySymbol)
            manager.setIsInternationalFormat(details.isInternationalFormat)
            manager.setIsPostfix(details.isPostfix)
            manager.setAppIconUrl(details.appIconUrl)
            manager.setOrgName(details.orgName)
            // Contact details are stored as their own JSON string, apart from the full details
            // JSON.
            manager.setContactUsJson(Gson().toJson(details.contactUs))
            manager.setSendSmsEnabled(details.sendSmsEnabled)
            manager.setIsNewStoreUI(details.isNewStoreUI)
            manager.setNewLoader(details.newLoader)
            manager.setIsWebStoreEnabled(details.isWebStoreEnabled)
            manager.setWebStoreUrl(details.webStoreUrl)
            manager.setOrgAppColor(details.orgAppColor)
            manager.setImgMarketing(details.imgMarketing)
            manager.setIsDiy(details.isDiy)
            // Stored as a boolean that is true only when buildType equals 6, not as the raw value.
            manager.setIsSpecialBuild(details.buildType == 6)
            manager.setIsActiveSubscriber(details.isActiveSubscriber)
            manager.setOfflineDeletionOnLogout(details.offlineDeletionOnLogout)
            manager.setOfflineCheckMaxHours(details.offlineCheckMaxHours)
            manager.setCanAssignLiveClass(details.canAssignLiveClass)
            manager.setIsCourseMultipleValidityEnabled(details.isCourseMultipleValidityEnabled)
            manager.setCountryCode(details.countryCode)
            manager.setDefaultLanguage(details.defaultLanguage)
            manager.setIsBatchesEnabled(details.isBatchesEnabled)
            manager.setIsEnquiryEnabled(details.isEnquiryEnabled)
            manager.setLatestApkVersion(details.latestApkVersion)
            manager.setApkUrl(details.apkURL)
            manager.setIsForceUpdateApkEnabled(details.isForceUpdateAPKEnabled)
        }
    }

    /**
     * Has a side effect: for a parent with a non-empty stored student list and no selection (-1),
     * the first student becomes selected. Non-parents, empty lists and a null stored JSON, which
     * Gson parses to null, give false.
     */
    override fun hasStudentsForParent(): Boolean {
        if (!isParent()) {
            return false
        }
        var hasStudents = false
        val students: ArrayList<StudentBaseModel>? =
            Gson().fromJson(getDataManager().getStudentsJson(), StudentListTypeToken().type)
        if (students != null && students.size > 0) {
            if (getDataManager().getSelectedStudentId() == -1) {
                getDataManager().setSelectedStudentId(students[0].studentId)
            }
            hasStudents = true
        }
        return hasStudents
    }

    /**
     * True only when org details exist, ViewUtils.isFalse accepts isInternational and
     * ViewUtils.isTrue accepts isPaymentEnabled.
     */
    override fun isPaymentEnabled(): Boolean {
        val details = getOrgDetails()
        var isEnabled = false
        if (details != null) {
            if (ViewUtils.isFalse(getOrgDetails()?.isInternational)) {
                if (ViewUtils.isTrue(getOrgDetails()?.isPaymentEnabled)) {
                    isEnabled = true
                }
            }
        }
        return isEnabled
    }

    /**
     * Built from stored values on each call; email and mobile come from getEmail and getMobile,
     * not the getUserEmail and getUserPhone that logoutUser reads.
     */
    override fun getUserBaseModel(): UserBaseModel {
        val model = UserBaseModel()
        model.id = getDataManager().getUserId()
        model.name = getDataManager().getUserName()
        model.email = getDataManager().getEmail()
        model.mobile = getDataManager().getMobile()
        model.type = getDataManager().getUserType()
        return model
    }

    /**
     * A stored -1 means the tax is not fetched yet: the method then returns -1 and starts
     * fetchFeeSettings with the stored caretaker id, whose success stores the tax and calls
     * onTaxSettingsFetched. A stored 18.0 is returned as is.
     */
    override fun getTaxValue(): Float {
        val tax = getDataManager().getTax()
        var result = -1.0f
        if (tax != -1.0f) {
            result = getDataManager().getTax()
        } else {
            fetchFeeSettings(getDataManager().getCaretakerTutorId())
        }
        return result
    }

    override fun getPermissionList(vararg permissions: String): List<AppPermission> {
        return PermissionUtils.getPermissionEnumsList(*permissions)
    }

    override fun getPermissionArray(vararg permissions: String): Array<AppPermission> {
        return PermissionUtils.getPermissionEnums(*permissions)
    }

    override fun getOrgId(): Int {
        return getDataManager().getOrgId()
    }

    override fun getParentOrgId(): Int {
        return getDataManager().getParentOrgId()
    }

    override fun getTutorId(): Int {
        return getDataManager().getTutorId()
    }

    override fun getSelectedBatchId(): Int {
        return getDataManager().getSelectedBatchId()
    }

    override fun getCaretakerTutorId(): Int {
        return getDataManager().getCaretakerTutorId()
    }

    override fun isOwner(): Boolean {
        return getDataManager().isOwner()
    }

    override fun isAdmin(): Boolean {
        return getDataManager().isAdmin()
    }

    override fun getMobile(): String? {
        return getDataManager().getMobile()
    }

    override fun getEmail(): String? {
        return getDataManager().getEmail()
    }

    override fun setNotificationsEnabled(isEnabled: Boolean) {
        getDataManager().setNotificationsEnabled(isEnabled)
    }

    override fun isFeatureEnabled(): Boolean {
        // Only a flag of exactly 1 counts as enabled.
        return getDataManager().getFeatureFlag() == 1
    }

    override fun isLoggedIn(): Boolean {
        return getDataManager().getLoggedInMode() == AppConstants.LoggedInMode.MODE_LOGGED_IN.type
    }

    override fun isTutor(): Boolean {
        return getDataManager().getUserType() == AppConstants.PersonType.TUTOR.value
    }

    override fun isStudent(): Boolean {
        return getDataManager().getUserType() == AppConstants.PersonType.STUDENT.value
    }

    override fun isParent(): Boolean {
        return getDataManager().getUserType() == AppConstants.PersonType.PARENT.value
    }

    override fun isGuest(): Boolean {
        return getDataManager().getUserType() == AppConstants.PersonType.GUEST.value
    }

    /**
     * API_FEE_SETTINGS and API_ORG_DETAILS are the apiName keys handleBundleAction matches to
     * replay calls; UNREGISTERED_USERS is the topic name left when a token is registered.
     */
    companion object {
        const val UNREGISTERED_USERS = "unregistered_user"
        const val API_FEE_SETTINGS = "API_FEE_SETTINGS"
        const val API_ORG_DETAILS = "API_ORG_DETAILS"
    }
}

/*
 * Stores server login, profile and organisation responses as session values in the ApiService, and
 * turns API failures into a token refresh, a counted retry or an error event. It also manages
 * push-topic subscriptions, device-token registration and logout. Every UI-facing outcome is sent
 * as a UiEvent on the application's chatBus. Network work uses RxJava chains that subscribe on the
 * io scheduler, observe on the ui scheduler, and are added to the shared compositeDisposable,
 * which onCleared disposes. When an expired-token 401 triggers a refresh, retryAction re-runs the
 * failed request: it handles its own two tags and passes every other tag to the listener set
 * through setListener.
 */
package co.valmera.app.ui.base

import android.app.Application
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.chatV2.events.GlobalSocketEvent
import co.valmera.app.data.model.jwplayer.HelpVideoData
import co.valmera.app.data.model.login_signup_otp.AllUserData
import co.valmera.app.data.model.login_signup_otp.GuestLoginDetails
import co.valmera.app.data.model.login_signup_otp.OrgDetailsResponse
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.login_signup_otp.ParentLoginDetails
import co.valmera.app.data.model.login_signup_otp.StudentLoginDetails
import co.valmera.app.data.model.login_signup_otp.TutorLoginDetails
import co.valmera.app.data.model.login_signup_otp.UserLoginDetails
import co.valmera.app.data.model.payments.ezcredit.CreateLeadResponse
import co.valmera.app.data.model.payments.settings.FeeSettingsModel
import co.valmera.app.data.network.retrofit.RetrofitException
import com.freshchat.consumer.sdk.Freshchat
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import analytics.EventPayloadBuilder
import constants.AppConstants.ErrorType
import constants.AppConstants.LoggedInMode
import constants.AppConstants.PersonType
import common.FileUtils
import common.saveCourses
import helpers.AppInfo
import api.ApiService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import permissions.AppPermission
import schedulers.SchedulerProvider
import session.SessionData
import utils.isFlagSet
import utils.isGreaterThan
import utils.isNotSet
import utils.isNullOrZero
import utils.isValidId
import java.io.IOException
import java.net.SocketTimeoutException
import javax.inject.Inject

/**
 * Implements BaseViewModelContract and also holds an optional listener of the same contract, so
 * retries for requests it does not own can be forwarded. All subscriptions go into the injected
 * compositeDisposable.
 */
class BaseViewModel @Inject constructor(
    private val dataManager: ApiService,
    private val schedulerProvider: SchedulerProvider,
    private val application: Application,
    private val firebaseMessaging: FirebaseMessaging,
    private val compositeDisposable: CompositeDisposable
) : ViewModel(), BaseViewModelContract {

    /**
     * Receives retryAction calls for tags this class does not handle. While it is null, those
     * retries are dropped.
     */
    private var listener: BaseViewModelContract? = null
    /**
     * The tag sent with a failed fee-settings call. retryAction compares against this same value,
     * so both places must stay in sync.
     */
    private val feeSettingsKey = "API_FEE_SETTINGS"
    /**
     * The tag sent with a failed splash org-details call. retryAction matches on it to reload org
     * details.
     */
    private val orgDetailsKey = "API_ORG_DETAILS"

    private val eventLiveData: MutableLiveData<UiEvent> = MutableLiveData()
    /**
     * Combines the stored refresh token with the numeric org id from AppInfo. refreshAuthToken
     * sends this body.
     */
    fun buildRefreshBody(): JsonObject {
        val refToken: String = dataManager.refreshToken
        val bodyObj = JsonObject()
        bodyObj.addProperty("refreshToken", refToken)
        bodyObj.addProperty("orgId", getOrgId())
        return bodyObj
    }

    /**
     * Only registration adds deviceType "android". A null token is still written, as a JSON null,
     * because JsonObject.addProperty stores null strings as JsonNull.
     */
    fun buildDeviceBody(deviceToken: String?, deviceRegistration: Boolean): JsonObject {
        val bodyObj = JsonObject()
        if (deviceRegistration) {
            bodyObj.addProperty("deviceType", "android")
        }
        bodyObj.addProperty("deviceToken", deviceToken)
        return bodyObj
    }

    /**
     * Returns early on null and marks the user logged in before writing any profile field.
     * userName and userImage are written only while empty, so an already stored value survives
     * later refreshes. userNameFull, userImageUrl and the other fields always take the server
     * value.
     */
    fun saveAllUserData(dataResponse: AllUserData?) {
        dataResponse ?: return
        dataManager.setLoggedInMode(LoggedInMode.MODE_LOGGED_IN)

        dataResponse.user?.run {
            dataManager.userId = this.id
            // savedUserId is written once, from the first user id seen. Later logins, even by
            // another account, leave it unchanged.
            if (dataManager.savedUserId.isNotSet())
                dataManager.savedUserId = this.id
            if (dataManager.userNameValue.isNullOrEmpty()) {
                dataManager.userName = this.name
            }
            if (dataManager.userImageValue.isNullOrEmpty()) {
                dataManager.userImage = imageUrl
            }
            dataManager.userNameFull = this.name
            dataManager.userEmail = this.email
            // The mobile number is stored with a leading plus, for example 919876543210 becomes
            // +919876543210.
            dataManager.userMobile = "+" + this.mobile
            dataManager.userImageUrl = this.imageUrl
            dataManager.userDob = this.dob
            dataManager.userBio = this.bio
            dataManager.userType = this.type
            // The creation date comes from the outer response, not from the user object.
            dataManager.setUserCreatedDate(dataResponse.userCreatedDate)
            dataManager.setRenewalPending(this.isRenewalPending)
            dataManager.setSubAdmin(this.isSubAdmin)
            dataManager.setDiySubadmin(this.diySubadmin)
            dataManager.setBatchFullPermission(this.batchFullPermission)
            dataManager.setCourseFullPermission(this.courseFullPermission)
            dataManager.setFreeMaterialEnabled(this.freeMaterialEnabled)
            dataManager.setDiySubAdminSettingEnabled(this.isDiySubAdminSettingEnabled)
            dataManager.setDiySubAdminPremiumStatus(this.isDiySubAdminPremiumStatus)
        }
        // If userSettings is null, the previously stored sms, email and notification settings stay
        // as they were.
        dataResponse.userSettings?.run {
            dataManager.smsSetting = this.sms
            dataManager.emailsSetting = this.emails
            dataManager.notificationsSetting = this.notifications
        }
    }

    /**
     * Handles the tutor login response and is the counterpart of handleTutorData. Values are
     * stored as received, with no -1 defaults. upgradeToProModel is stored as JSON text, and Gson
     * writes a null model as the text null.
     */
    fun saveTutorLoginDetails(tutorLoginDetails: TutorLoginDetails?) {
        tutorLoginDetails?.run {
            dataManager.tutorId = tutorId
            dataManager.premiumExpiry = premiumExpiry
            dataManager.premiumStatus = premiumStatus
            dataManager.premiumType = premiumType
            dataManager.isCaretaker = isCaretaker
            // chatsPermission changes only when caretakerPermissions is present. Otherwise the
            // earlier value stays.
            caretakerPermissions?.run {
                dataManager.chatsPermission = chats
            }
            dataManager.upgradeToPro = Gson().toJson(upgradeToProModel)
        }
    }

    /**
     * Entry point for a full user-details response; fetchUserDetails calls it. The order matters:
     * first detect an account switch, then restart the student offline timer, then save the common
     * fields, then run the per-role handler.
     */
    fun handleAllUserData(dataResponse: AllUserData) {
        // Both ids are read before saveAllUserData overwrites userId. The check therefore compares
        // the id already stored at login with the id recorded by logout.
        val currentUserId = dataManager.userId
        val previousUserId = dataManager.previousUserId
        // logout records previousUserId when a loginId exists. If a different account is now
        // stored, the cache and session are wiped and ResetSessionEvent is posted. For example,
        // previous 12 and current 15 resets, while 12 and 12 keeps everything. Setting the value
        // to -1 makes this run only once.
        if (previousUserId.isValidId() && previousUserId != currentUserId) {
            dataManager.cache = HashMap()
            dataManager.resetSession()
            postEvent(UiEvent.ResetSessionEvent())
            dataManager.previousUserId = -1
        }

        // For a student who is logged in, every user-details load restarts the offline-deletion
        // timer at the current time. isStudent reads the personType stored before this response is
        // saved.
        if (dataManager.getLoggedInMode() == LoggedInMode.MODE_LOGGED_IN.type && isStudent()) {
            dataManager.setOfflineDeletionStartTime(System.currentTimeMillis())
            println("offlineDeletionStartTime: ${dataManager.offlineDeletionStartTimeValue}")
        }

        saveAllUserData(dataResponse)
        val userType = dataResponse.user?.type
        // A null or unmatched type saves only the common fields and gets no role-specific
        // handling.
        when (userType) {
            PersonType.TUTOR.value -> {
                handleTutorData(dataResponse)
            }
            PersonType.STUDENT.value -> {
                handleStudentData(dataResponse)
            }
            PersonType.PARENT.value -> {
                handleParentData(dataResponse)
            }
            PersonType.GUEST.value -> {
                saveGuestId(dataResponse)
            }
        }
    }

    /**
     * Writes the same fields as saveAllUserData, taken from the login response. Here user is
     * accessed without a null check. When a field is added to one of these two methods, the other
     * needs it too.
     */
    fun saveUserLogin(userDetails: UserLoginDetails?) {
        userDetails ?: return
        dataManager.setLoggedInMode(LoggedInMode.MODE_LOGGED_IN)
        userDetails.user.run {
            dataManager.userId = this.id
            if (dataManager.savedUserId.isNotSet()) {
                dataManager.savedUserId = this.id
            }
            if (dataManager.userNameValue.isNullOrEmpty()) {
                dataManager.userName = this.name
            }
            if (dataManager.userImageValue.isNullOrEmpty()) {
                dataManager.userImage = imageUrl
            }
            dataManager.userNameFull = this.name
            dataManager.userEmail = this.email
            dataManager.userMobile = "+" + this.mobile
            dataManager.userImageUrl = this.imageUrl
            dataManager.userDob = this.dob
            dataManager.userBio = this.bio
            dataManager.userType = this.type
            dataManager.setUserCreatedDate(userDetails.userCreatedDate)
            dataManager.setRenewalPending(this.isRenewalPending)
            dataManager.setSubAdmin(this.isSubAdmin)
            dataManager.setDiySubadmin(this.diySubadmin)
            dataManager.setBatchFullPermission(this.batchFullPermission)
            dataManager.setCourseFullPermission(this.courseFullPermission)
            dataManager.setFreeMaterialEnabled(this.freeMaterialEnabled)
            dataManager.setDiySubAdminSettingEnabled(this.isDiySubAdminSettingEnabled)
            dataManager.setDiySubAdminPremiumStatus(this.isDiySubAdminPremiumStatus)
        }
        userDetails.userSettings?.run {
            dataManager.smsSetting = this.sms
            dataManager.emailsSetting = this.emails
            dataManager.notificationsSetting = this.notifications
        }
    }

    /**
     * If guestID is null, nothing is written and the earlier guestId stays.
     */
    fun saveGuestId(allUserData: AllUserData?) {
        allUserData?.guestID ?: return
        dataManager.guestId = allUserData.guestID
    }

    /**
     * A null response leaves the stored guestId untouched.
     */
    fun saveGuestLogin(guestLoginDetails: GuestLoginDetails?) {
        guestLoginDetails ?: return
        dataManager.guestId = guestLoginDetails.guestId
    }


    /**
     * A missing response or studentID is stored as -1. Parents are stored as Gson JSON text, which
     * is the text null when absent.
     */
    fun handleStudentData(allUserData: AllUserData?) {
        dataManager.studentId = allUserData?.studentID ?: -1
        dataManager.parents = Gson().toJson(allUserData?.parents)
    }

    /**
     * Login-response version of handleStudentData. It returns without writing anything when the
     * details are null.
     */
    fun saveStudentLogin(studentLoginDetails: StudentLoginDetails?) {
        studentLoginDetails ?: return
        dataManager.studentId = studentLoginDetails.studentId
        dataManager.parents = Gson().toJson(studentLoginDetails.parents)
    }


    /**
     * The new children JSON is stored before the selection logic runs. isStudentLinked reads
     * dataManager.children, so the check tests against the fresh list.
     */
    fun handleParentData(allUserData: AllUserData?) {
        dataManager.parentId = allUserData?.parentID ?: -1
        dataManager.children = Gson().toJson(allUserData?.children)

        when {
            allUserData?.children != null && allUserData.children.size.isGreaterThan(0) -> {
                // Keeps the current selection if it is still among the children, otherwise picks
                // the first child. For example, selected 7 with children [3, 7] stays 7, while
                // children [3, 9] gives 3. With no children the selection becomes -1.
                if (dataManager.selectedStudentId != -1 && isStudentLinked(dataManager.selectedStudentId)) {
                    dataManager.selectedStudentId = dataManager.selectedStudentId
                } else {
                    dataManager.selectedStudentId = allUserData.children[0].studentId
                }
            }
            else -> {
                dataManager.selectedStudentId = -1
            }
        }
    }

    /**
     * Same flow as handleParentData, for the login response. Here children is used without a null
     * check.
     */
    fun saveParentLogin(parentLoginDetails: ParentLoginDetails?) {
        parentLoginDetails ?: return
        dataManager.parentId = parentLoginDetails.parentId
        dataManager.children = Gson().toJson(parentLoginDetails.children)

        when {
            parentLoginDetails.children.isNotEmpty() -> {
                if (dataManager.selectedStudentId != -1 && isStudentLinked(dataManager.selectedStudentId)) {
                    dataManager.selectedStudentId = dataManager.selectedStudentId
                } else {
                    dataManager.selectedStudentId = parentLoginDetails.children[0].studentId
                }
            }
            else -> {
                dataManager.selectedStudentId = -1
            }
        }
    }

    /**
     * A null tutorID, premiumStatus or isCaretaker is stored as -1. premiumExpiry and premiumType
     * are stored as received, including null.
     */
    fun handleTutorData(allUserData: AllUserData?) {
        allUserData?.run {
            dataManager.tutorId = tutorID ?: -1
            dataManager.premiumStatus = premiumStatus ?: -1
            dataManager.premiumExpiry = premiumExpiry
            dataManager.premiumType = premiumType
            dataManager.isCaretaker = isCaretaker ?: -1
            this.caretakerPermissions?.run {
                dataManager.chatsPermission = this.chats
            }
            dataManager.upgradeToPro = Gson().toJson(upgradeToPro)
        }
    }

    /**
     * Stores the access token, refresh token and expiry from a login response. refreshAuthToken
     * later reads the refresh token through buildRefreshBody.
     */
    fun saveLoginTokens(userDetails: UserLoginDetails?) {
        userDetails ?: return
        dataManager.token = userDetails.token
        dataManager.refreshToken = userDetails.refreshToken
        dataManager.tokenExpiryTime = userDetails.tokenExpiryTime
    }

    /**
     * The voice-note and notification flags are written even when the details are null, using
     * whatever the UserLoginDetails parse helpers return in that case. saveOrgSettings then
     * returns early on null.
     */
    fun saveOrgDetails(orgDetailsResponse: OrgDetailsResponse?) {
        val tempOrgDetails = orgDetailsResponse?.orgDetailsData?.organizationDetails
        dataManager.isVoiceNotesEnabled = UserLoginDetails.parseIsVoiceNotesEnabled(tempOrgDetails)
        dataManager.isNotificationEnabled =
            UserLoginDetails.parseIsNotificationEnabled(tempOrgDetails)

        saveOrgSettings(tempOrgDetails)
    }


    /**
     * Copies each org flag into storage and also stores the whole object as JSON.
     * getOrganizationDetails rebuilds the object from that JSON, so a field added to
     * OrganizationDetails can be read there even without its own setter.
     */
    fun saveOrgSettings(orgDetails: OrganizationDetails?) {

        orgDetails ?: return

        orgDetails.run {
            dataManager.setStoreEnabled(isStoreEnabled)
            dataManager.setGroupStudyEnabled(isGroupStudyEnabled)
            // This JSON is what getOrganizationDetails, getOrgDetails and isOrgPaymentEnabled read
            // back.
            dataManager.setOrgDetailsJson(Gson().toJson(this))
            dataManager.setHelpVideos(helpVideos)
            dataManager.setYoutubeKey(youtubeKey)
            dataManager.setWatermarkActive(isWatermarkActive)
            dataManager.setWebSocketEnabled(isWebSocketEnabled)
            dataManager.setFacebookAppId(facebookAppId)
            dataManager.setFacebookClientToken(facebookClientToken)
            dataManager.setTotalStudents(totalStudents)
            dataManager.setOrgCreatedDate(orgCreatedDate)
            dataManager.setTotalSignedUp(totalSignedUp)
            dataManager.setTotalStudyMaterial(totalStudyMaterial)
            dataManager.setAppUsageStartDate(appUsageStartDate)
            dataManager.setYoutubeHtml(youtubeHtml)
            dataManager.setRestrictScreenCast(restrictScreenCast)
            dataManager.setCurrencySymbol(currencySymbol)
            dataManager.setInternationalFormat(isInternationalFormat)
            dataManager.setPostfix(isPostfix)
            dataManager.setAppIconUrl(appIconUrl)
            dataManager.setOrgName(orgName)
            dataManager.setContactUs(Gson().toJson(contactUs))
            dataManager.setSendSmsEnabled(sendSmsEnabled)
            dataManager.setNewStoreUI(isNewStoreUI)
            dataManager.setNewLoader(newLoader)
            dataManager.setWebStoreEnabled(isWebStoreEnabled)
            dataManager.setWebStoreUrl(webStoreUrl)
            dataManager.setOrgAppColor(orgAppColor)
            dataManager.setImgMarketing(imgMarketing)
            dataManager.setDiy(isDiy)
            // Only the result of comparing buildType with 6 is stored, not buildType itself.
            dataManager.setBuildTypeSix(buildType == 6)
            dataManager.setActiveSubscriber(isActiveSubscriber)
            dataManager.setGenericShare(isGenericShare)
            dataManager.setNewLiveServiceEnabled(newLiveServiceEnabled)
            dataManager.setOfflineDeletionOnLogout(offlineDeletionOnLogout)
            dataManager.setOfflineCheckMaxHours(offlineCheckMaxHours)
            dataManager.setCanAssignLiveClass(canAssignLiveClass)
            dataManager.setCourseMultipleValidityEnabled(isCourseMultipleValidityEnabled)
            dataManager.setAllowExceedsCapabilitiesExo(allowExceedsCapabilitiesExo)
            dataManager.setCountryCode(countryCode)
            dataManager.setDefaultLanguage(defaultLanguage)
            dataManager.setBatchesEnabled(isBatchesEnabled)
            dataManager.setEnquiryEnabled(isEnquiryEnabled)
            dataManager.setLatestApkVersion(latestApkVersion)
            dataManager.setApkUrl(apkURL)
            dataManager.setForceUpdateApkEnabled(isForceUpdateAPKEnabled)
        }
    }

    /**
     * Shows the loader and calls the refresh endpoint. On success it stores the new token and
     * expiry, then calls retryAction with the original extras and tag so the failed request runs
     * again with the new token. On failure it hides the loader and treats the session as over
     * through syncSession(true).
     */
    fun refreshAuthToken(extras: Bundle?, tag: String?) {
        postEvent(UiEvent.LoadingEvent(true))
        val refreshObservable = dataManager.refreshAuth(buildRefreshBody())
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
        compositeDisposable.add(
            refreshObservable.subscribe(
                { authTokenModel ->
                    dataManager.token = authTokenModel.authToken.token
                    dataManager.tokenExpiryTime = authTokenModel.authToken.tokenExpiryTime
                    // The token is stored before the retry, so the retried request already uses
                    // it.
                    retryAction(extras, tag)
                    postEvent(UiEvent.LoadingEvent(false))
                },
                {
                    postEvent(UiEvent.LoadingEvent(false))
                    // syncSession(true) leads to logoutOrSync(true, true). That path posts the
                    // logged-out toast and a LogoutEvent.
                    syncSession(true)
                })
        )
    }

    /**
     * Parses the stored children JSON on every call. Ids are matched by the text form of both
     * values, for example 7 matches a child whose studentId prints as 7.
     */
    fun isStudentLinked(selectedStudentId: Int): Boolean {
        val childList: ArrayList<StudentBaseModel> = Gson().fromJson(
            dataManager.children,
            object : TypeToken<ArrayList<StudentBaseModel>>() {}.type
        )

        return childList.any {
            it.studentId.toString() == selectedStudentId.toString()
        }
    }

    /**
     * Turns failures into ApiErrorEvent codes. An expired-token 401 starts a refresh and posts
     * nothing. A 401 without an expired token posts nothing either. A null exception is ignored.
     */
    override fun handleApiError(e: RetrofitException?, extras: Bundle?, tag: String?) {
        e ?: return
        when (e.getKind()) {
            RetrofitException.Kind.HTTP -> {
                when (e.getStatusCode()) {
                    401 -> {
                        if (e.isTokenExpired()) {
                            refreshAuthToken(extras, tag)
                        }
                    }
                    // The 502, 503 and 504 responses share ValmeraApplication.retryCount with
                    // socket timeouts. Counts 0, 1 and 2 post SOMETHING_WENT_WRONG and move the
                    // count up to 3, and every later failure posts INTERRUPTION. A successful
                    // loadOrgDetails sets the count back to 0.
                    502, 503, 504 -> {
                        // retry a few times before reporting an interruption
                        if (ValmeraApplication.retryCount < 3) {
                            ValmeraApplication.retryCount++
                            postEvent(
                                UiEvent.ApiErrorEvent(
                                    extras,
                                    tag,
                                    ErrorType.SOMETHING_WENT_WRONG.value
                                )
                            )
                        } else postEvent(
                            UiEvent.ApiErrorEvent(
                                extras,
                                tag,
                                ErrorType.INTERRUPTION.value
                            )
                        )
                    }
                    // A 510 response maps to UPDATE_MODE, and the retry counter is not touched.
                    510 -> {
                        postEvent(
                            UiEvent.ApiErrorEvent(
                                extras,
                                tag,
                                ErrorType.UPDATE_MODE.value
                            )
                        )
                    }
                    else -> postEvent(
                        UiEvent.ApiErrorEvent(
                            extras,
                            tag,
                            ErrorType.SOMETHING_WENT_WRONG.value
                        )
                    )
                }
            }
            // Only a SocketTimeoutException cause uses the shared retry counter. Any other network
            // cause always posts SOMETHING_WENT_WRONG.
            RetrofitException.Kind.NETWORK -> {
                val cause = e.cause
                if (cause is SocketTimeoutException) {
                    if (ValmeraApplication.retryCount < 3) {
                        ValmeraApplication.retryCount++
                        postEvent(
                            UiEvent.ApiErrorEvent(
                                extras,
                                tag,
                                ErrorType.SOMETHING_WENT_WRONG.value
                            )
                        )
                    } else postEvent(
                        UiEvent.ApiErrorEvent(
                            extras,
                            tag,
                            ErrorType.INTERRUPTION.value
                        )
                    )

                } else {
                    postEvent(
                        UiEvent.ApiErrorEvent(
                            extras,
                            tag,
                            ErrorType.SOMETHING_WENT_WRONG.value
                        )
                    )
                }
            }
            else -> {
                postEvent(
                    UiEvent.ApiErrorEvent(
                        extras,
                        tag,
                        ErrorType.SOMETHING_WENT_WRONG.value
                    )
                )
            }
        }
    }

    /**
     * Reacts only to an HTTP 401 whose token has expired, by starting a refresh. Every other error
     * is ignored here, so the caller must report it.
     */
    fun handleUnauthorized(e: RetrofitException?, extras: Bundle?, tag: String?) {
        e ?: return
        if (e.getKind() == RetrofitException.Kind.HTTP && e.getStatusCode() == 401 && e.isTokenExpired()) {
            refreshAuthToken(extras, tag)
        }
    }

    /**
     * Variant that reports errors as message text instead of error codes. A 409 posts
     * ConflictErrorEvent with the server message. An expired 401 refreshes and returns before any
     * message is posted. Any other HTTP error shows the server message, or a generic string if
     * there is none. A null exception posts the default API error text.
     */
    override fun handleError(e: RetrofitException?, extras: Bundle?, tag: String?) {
        when {
            e == null -> {
                postEvent(UiEvent.ErrorMessageEvent(getStringSafe(R.string.api_default_error)))
            }
            e.getKind() == RetrofitException.Kind.HTTP -> {
                if (e.getStatusCode() == 409) {
                    postEvent(UiEvent.ConflictErrorEvent(e.getErrorMessage()))
                    return
                } else if (e.getStatusCode() == 401 && e.isTokenExpired()) {
                    refreshAuthToken(extras, tag)
                    return
                }

                if (e.getErrorMessage() != null) {
                    postEvent(UiEvent.ErrorMessageEvent(e.getErrorMessage()))
                } else {
                    postEvent(UiEvent.ErrorMessageEvent(getStringSafe(R.string.some_error)))
                }

            }
            e.getKind() == RetrofitException.Kind.NETWORK -> {
                postEvent(UiEvent.ErrorMessageEvent(getStringSafe(R.string.connection_error)))
            }
            else -> {
                postEvent(UiEvent.ErrorMessageEvent(getStringSafe(R.string.some_error)))
            }
        }
    }

    /**
     * Every UI event goes through the application's chatBus. This needs the Application to be a
     * ValmeraApplication, because the cast fails otherwise. Events are sent on whatever thread
     * calls this method.
     */
    fun postEvent(action: UiEvent) {
        (application as ValmeraApplication).chatBus.send(action)
    }

    fun postTitle(title: String?) {
        postEvent(UiEvent.TitleEvent(title))
    }

    fun postLoading(isLoading: Boolean) {
        postEvent(UiEvent.LoadingEvent(isLoading))
    }

    /**
     * Both arguments are optional. createLead and loadFeeSettings use this to show toast text.
     */
    fun postMessage(message: String? = null, code: Int? = null) {
        postEvent(UiEvent.ToastEvent(message, code))
    }

    /**
     * Does nothing for a null or empty token. It leaves the unregistered topics and joins the org
     * topic, the global topics and the role topics, chosen by the stored personType and isPremium.
     * For the org code clp, the wl topics are skipped. It then passes the token to Freshchat and
     * to the server.
     */
    fun registerDeviceToken(orgIdentifier: String?, token: String?) {
        if (!TextUtils.isEmpty(token)) {
            // With org code abc, this leaves abc_unregistered_user and unregistered_user, then
            // joins abc and valmera_all, plus wl_all because abc is not clp.
            firebaseMessaging.unsubscribeFromTopic(orgIdentifier + "_" + "unregistered_user")
            firebaseMessaging.unsubscribeFromTopic("unregistered_user")
            firebaseMessaging.subscribeToTopic(orgIdentifier)
            firebaseMessaging.subscribeToTopic("valmera_all")
            if (orgIdentifier != "clp") {
                firebaseMessaging.subscribeToTopic("wl_all")
            }

            when {
                // Tutors join both a global and an org-scoped topic for each group. For example, a
                // premium tutor of abc joins pro_tutors and abc_pro_tutors, and a non-premium
                // tutor joins non_pro_tutors and abc_non_pro_tutors.
                dataManager.personType == PersonType.TUTOR.value -> {
                    firebaseMessaging.subscribeToTopic("tutors")
                    firebaseMessaging.subscribeToTopic("${orgIdentifier}_tutors")
                    if (isPremium()) {
                        firebaseMessaging.subscribeToTopic("pro_tutors")
                        firebaseMessaging.subscribeToTopic("${orgIdentifier}_pro_tutors")
                    } else {
                        firebaseMessaging.subscribeToTopic("non_pro_tutors")
                        firebaseMessaging.subscribeToTopic("${orgIdentifier}_non_pro_tutors")
                    }
                    if (orgIdentifier != "clp") {
                        firebaseMessaging.subscribeToTopic("wl_tutors")
                        if (isPremium()) {
                            firebaseMessaging.subscribeToTopic("wl_pro_tutors")
                        } else {
                            firebaseMessaging.subscribeToTopic("wl_non_pro_tutors")
                        }
                    }
                }
                dataManager.personType == PersonType.STUDENT.value -> {
                    firebaseMessaging.subscribeToTopic("students")
                    firebaseMessaging.subscribeToTopic("${orgIdentifier}_students")
                    if (orgIdentifier != "clp") {
                        firebaseMessaging.subscribeToTopic("wl_students")
                    }
                }
                dataManager.personType == PersonType.PARENT.value -> {
                    firebaseMessaging.subscribeToTopic("parents")
                    firebaseMessaging.subscribeToTopic("${orgIdentifier}_parents")
                    if (orgIdentifier != "clp") {
                        firebaseMessaging.subscribeToTopic("wl_parents")
                    }
                }
            }
            token?.let {
                Freshchat.getInstance(application).setPushRegistrationToken(it)
            }
            val disposable = dataManager.updateDeviceToken(
                dataManager.accessToken,
                buildDeviceBody(token, true)
            )
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe(
                    {
                        // The push token is stored locally only after the server accepts it.
                        // Errors are swallowed, so after refreshPushToken the stored token stays
                        // null until a registration succeeds.
                        dataManager.setPushToken(token)
                    },
                    {
                    }
                )
            compositeDisposable.add(disposable)
        }
    }

    /**
     * Removes the org topic, the global topic, the wl topics (unless the org is clp) and both the
     * global and org-scoped role topics for all three roles, whatever the current role is.
     */
    fun unsubscribeTopics(orgIdentifier: String?) {
        firebaseMessaging.unsubscribeFromTopic(orgIdentifier)
        firebaseMessaging.unsubscribeFromTopic("valmera_all")
        if (orgIdentifier != "clp") {
            firebaseMessaging.unsubscribeFromTopic("wl_all")
            firebaseMessaging.unsubscribeFromTopic("wl_tutors")
            firebaseMessaging.unsubscribeFromTopic("wl_students")
            firebaseMessaging.unsubscribeFromTopic("wl_parents")
        }
        firebaseMessaging.unsubscribeFromTopic("tutors")
        firebaseMessaging.unsubscribeFromTopic("students")
        firebaseMessaging.unsubscribeFromTopic("parents")
        firebaseMessaging.unsubscribeFromTopic("${orgIdentifier}_tutors")
        firebaseMessaging.unsubscribeFromTopic("${orgIdentifier}_students")
        firebaseMessaging.unsubscribeFromTopic("${orgIdentifier}_parents")

    }

    /**
     * The order matters. loginId, userId, name, email and mobile are read before clearAuth and
     * clearSession wipe storage. saveCredentials then writes the three contact values back, so
     * they survive logout. Events follow: ClearDataEvent, then a reset or the previousUserId
     * record, then LogoutEvent when isOffline is true.
     */
    fun logout(isLocal: Boolean, isOffline: Boolean) {
        if (isLocal) {
            postEvent(UiEvent.ToastEvent(getStringSafe(R.string.you_have_been_logged_out)))
        }

        Freshchat.resetUser(application)
        // Turns off ValmeraApplication.isProxyEnabled as part of every logout.
        ValmeraApplication.isProxyEnabled = false
        // Topics are named with the org code from AppInfo, the same kind of value
        // registerDeviceToken receives.
        unsubscribeTopics(getOrgSlug())
        dataManager.setLoggedInMode(LoggedInMode.MODE_LOGGED_OUT)
        val loginId = dataManager.loginId
        val currentUserId = dataManager.userId

        val userName = dataManager.userName
        val userEmail = dataManager.getUserEmailValue()
        val userMobile = dataManager.getUserMobileValue()

        dataManager.clearAuth()
        dataManager.clearSession()
        dataManager.saveCredentials(userName, userMobile, userEmail)

        postEvent(UiEvent.ClearDataEvent())

        when {
            // Without a loginId the session is fully reset now. Otherwise the current userId is
            // kept, so handleAllUserData can detect a different account at the next login.
            loginId.isNullOrZero() -> {
                dataManager.resetSession()
                postEvent(UiEvent.ResetSessionEvent())
            }
            else -> {
                dataManager.previousUserId = currentUserId
            }
        }
        if (isOffline) {
            postEvent(UiEvent.LogoutEvent())
        }
        SessionData.reset()

        // The Firebase token is deleted on a new plain thread, so logout returns without waiting.
        // An IOException is only printed.
        val getToIt = object : Thread() {
            override fun run() {
                try {
                    FirebaseMessaging.getInstance().deleteToken()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        getToIt.start()
    }

    /**
     * Loads the course list before logging out and saves it when it is non-empty. Success and
     * failure both end in logout. The chain observes on io, so logout is relaunched on the Main
     * dispatcher. fetchBale and notifyServer are passed straight through as isLocal and isOffline.
     */
    fun performSyncUnAuthenticated(fetchBale: Boolean, notifyServer: Boolean) {
        val disposable = dataManager.courseList
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.io())
            .subscribe({ contentList ->
                if (contentList.isNotEmpty()) {
                    dataManager.saveCourses(contentList)
                }
                CoroutineScope(Dispatchers.Main).launch {
                    logout(fetchBale, notifyServer)
                }
            }, {
                CoroutineScope(Dispatchers.Main).launch {
                    logout(fetchBale, notifyServer)
                }
            })
        compositeDisposable.add(disposable)
    }


    /**
     * Marks the session inactive first. A student with a positive offlineDeletionTime goes through
     * the course-sync path. Everyone else is logged out immediately.
     */
    fun logoutOrSync(isLocal: Boolean, isOffline: Boolean) {
        ValmeraApplication.isSessionActive = false
        if (dataManager.offlineDeletionTime > 0L && isStudent()) {
            performSyncUnAuthenticated(isLocal, isOffline)
        } else {
            logout(isLocal, isOffline)
        }
    }

    /**
     * Always passes isOffline as true, so this path always ends with a LogoutEvent.
     */
    override fun syncSession(isLocal: Boolean) {
        logoutOrSync(isLocal, true)
    }

    fun logEventPayload(eventId: JsonObject) {
    }

    /**
     * Returns at once for anyone who is not a student. Otherwise it builds the payload from the
     * five optional values and hands it to logEventPayload.
     */
    override fun trackEvent(
        type: Int?,
        fragment: String?,
        action: String?,
        subType: String?,
        sourceType: String?
    ) {
        if (!isStudent()) return
        val payload = EventPayloadBuilder.build(type, fragment, action, subType, sourceType)
        logEventPayload(payload)
    }

    /**
     * Forwards socket-bus items to the chatBus, and only GlobalSocketEvent instances, wrapped in
     * SocketEvent. Each call adds another subscription until onCleared, so calling twice forwards
     * every event twice.
     */
    fun observeSocketEvents() {
        val socketObservable = (application as ValmeraApplication).socketEventBus.toObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        val disposable = socketObservable.subscribe {
            if (it is GlobalSocketEvent) {
                postEvent(UiEvent.SocketEvent((it)))
            }
        }
        compositeDisposable.add(disposable)

    }

    /**
     * A tutorId of -1 is sent as null. On success the tax and the tutorId used, including -1, are
     * stored before the data event is posted.
     */
    override fun loadFeeSettings(tutorId: Int) {
        postEvent(UiEvent.LoadingEvent(true))
        val call = dataManager.feeSettings(
            dataManager.accessToken,
            if (tutorId == -1) null else tutorId
        )
        val observable = call
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
        val disposable = observable.subscribe(
            { feeSettingsModel ->
                dataManager.setTax(feeSettingsModel.feeSettings.tax)
                dataManager.setFeeSettingsTutorId(tutorId)
                postEvent(UiEvent.LoadingEvent(false))
                postEvent(UiEvent.FeeSettingsEvent(feeSettingsModel))
            },
            { err ->
                postEvent(UiEvent.LoadingEvent(false))
                postMessage(getStringSafe(R.string.error_fetching_tax_settings), null)
                postEvent(UiEvent.FeeSettingsErrorEvent())

                val bundle = Bundle()
                bundle.putInt("CARETAKER_TUTOR_ID", tutorId)
                handleError(err as? RetrofitException, bundle, feeSettingsKey)
            })
        compositeDisposable.add(disposable)
    }

    /**
     * isSplash decides three things: whether the loader shows, whether SessionData is updated, and
     * how a failure is reported. On a splash, failures go through handleApiError with
     * orgDetailsKey, so a refresh reloads org details. Otherwise only SessionData.orgDetailsFailed
     * is set.
     */
    override fun loadOrgDetails(isSplash: Boolean) {
        postEvent(UiEvent.LoadingEvent(isSplash))
        val disposable = dataManager.orgDetails(dataManager.accessToken)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe(
                { orgDetailsResponse ->
                    if (ValmeraApplication.retryCount > 0) {
                        // A successful org load sets the shared retry counter back to 0. Later 5xx
                        // errors or timeouts then get three fresh SOMETHING_WENT_WRONG results
                        // before INTERRUPTION.
                        ValmeraApplication.retryCount = 0
                    }
                    postEvent(UiEvent.LoadingEvent(false))
                    if (!isSplash) SessionData.updateOrgDetails(orgDetailsResponse)
                    // SessionData is updated before saving for non-splash loads. OrgDetailsEvent
                    // is posted only after storage holds the new values.
                    saveOrgDetails(orgDetailsResponse)
                    postEvent(UiEvent.OrgDetailsEvent())
                },
                { err ->
                    postEvent(UiEvent.LoadingEvent(isSplash))
                    if (!isSplash) {
                        SessionData.orgDetailsFailed.setValue(true)
                    } else {
                        handleApiError(err as? RetrofitException, null, orgDetailsKey)
                    }
                })
        compositeDisposable.add(disposable)
    }

    /**
     * SessionData is updated before the response is stored locally. A response without
     * responseData does nothing and posts no event. A failure only sets
     * SessionData.userDetailsFailed.
     */
    fun fetchUserDetails() {
        val disposable = dataManager.userDetails(dataManager.accessToken)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ res ->
                if (res.data?.responseData != null) {
                    SessionData.updateUserDetails(res.data.responseData)
                    handleAllUserData(res.data.responseData)
                }
            }, {
                SessionData.userDetailsFailed.setValue(true)
            })
        compositeDisposable.add(disposable)
    }

    /**
     * Each blocked-package list is posted as its own event, and only when it is non-empty. Errors
     * are only logged.
     */
    fun fetchBlockedPackages() {
        val disposable = dataManager.blockedPackages(dataManager.accessToken)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ res ->
                val blockedPackages = res.data.blockedPackages
                if (blockedPackages.isNotEmpty()) {
                    postEvent(UiEvent.BlockedPackagesEvent(blockedPackages))
                }
                val cmsBlockedPackages = res.data.cmsBlockedPackages
                if (cmsBlockedPackages.size.isGreaterThan(0) && cmsBlockedPackages.isNotEmpty()) {
                    postEvent(UiEvent.CmsBlockedPackagesEvent(cmsBlockedPackages))
                }

            }, { e ->
                Log.d("TAG", "fetchBlockedPackages: ${e.localizedMessage}")
            })
        compositeDisposable.add(disposable)
    }

    fun setListener(listener: BaseViewModelContract?) {
        this.listener = listener
    }


    /**
     * Fee-settings retries need extras, because they carry the tutor id. An org-details retry
     * reloads org details. Any other tag goes to the listener, and without one nothing runs.
     */
    override fun retryAction(extras: Bundle?, tag: String?) {
        when {
            extras != null && tag == feeSettingsKey -> loadFeeSettings(
                extras.getInt("CARETAKER_TUTOR_ID")
            )
            tag == orgDetailsKey -> loadOrgDetails()
            else -> listener?.retryAction(extras, tag)
        }
    }

    /**
     * Rebuilds the object from the JSON saved by saveOrgSettings on every call. Null or empty JSON
     * gives null.
     */
    override fun getOrganizationDetails(): OrganizationDetails? {
        val details = dataManager.orgDetailsJson
        return when {
            details.isNullOrEmpty() -> null
            else -> Gson().fromJson(details, object : TypeToken<OrganizationDetails>() {}.type)
        }
    }

    /**
     * Non-parents always get false. A parent with children also gets the first child selected when
     * nothing is selected yet. For example, children [4, 8] with selection -1 sets the selection
     * to 4 and returns true.
     */
    override fun hasLinkedChildren(): Boolean {
        if (!isParent()) return false
        val childList: ArrayList<StudentBaseModel>? = Gson().fromJson(
            dataManager.children,
            object : TypeToken<ArrayList<StudentBaseModel>>() {}.type
        )
        if (childList != null && childList.size > 0) {
            if (dataManager.selectedStudentId == -1) {
                dataManager.selectedStudentId = childList[0].studentId
            }
            return true
        }
        return false
    }

    override fun isPreferenceEnabled(): Boolean {
        return dataManager.isPreferenceEnabled()
    }

    /**
     * True only when the org's isInternational value is null or zero and its payment flag is set.
     * Each call parses the stored org JSON twice.
     */
    override fun isOrgPaymentEnabled(): Boolean {
        return getOrgDetails()?.isInternational.isNullOrZero() &&
                getOrgDetails()?.isPaymentEnabled.isFlagSet()
    }

    /**
     * Returns a new snapshot of the stored values on each call. The type comes from personType.
     */
    override fun getUserBaseModel(): UserBaseModel {
        val user = UserBaseModel()
        user.id = dataManager.userId
        user.name = dataManager.userName
        user.email = dataManager.userEmail
        user.mobile = dataManager.userMobile
        user.type = dataManager.personType
        return user
    }

    override fun getPreferenceValue(): Int {
        return dataManager.getPreferenceValue()
    }

    override fun isLoggedIn(): Boolean {
        return dataManager.getLoggedInMode() == LoggedInMode.MODE_LOGGED_IN.type
    }

    override fun isTutor(): Boolean {
        return dataManager.personType == PersonType.TUTOR.value
    }

    /**
     * Needs an exact match with premium. A null planType gives false. registerDeviceToken uses
     * this to pick the tutor topics.
     */
    override fun isPremium(): Boolean {
        return dataManager.planType?.contentEquals("premium") == true
    }

    override fun isFaculty(): Boolean {
        return dataManager.planType?.contentEquals("faculty") == true
    }

    override fun isStudent(): Boolean {
        return dataManager.personType == PersonType.STUDENT.value
    }

    override fun isParent(): Boolean {
        return dataManager.personType == PersonType.PARENT.value
    }

    override fun isGuest(): Boolean {
        return dataManager.personType == PersonType.GUEST.value
    }


    override fun isSubscribed(): Boolean {
        return dataManager.subscriptionId.isNullOrZero()
    }

    /**
     * A null org code returns without changes. Otherwise the stored push token is cleared first
     * and a fresh token is requested from Firebase. If that task fails or yields null, no
     * registration happens and the stored token stays null.
     */
    override fun refreshPushToken(orgCode: String?) {
        orgCode ?: return
        this.dataManager.setPushToken(null)
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener { task ->
            if (!task.isSuccessful) return@addOnCompleteListener
            val token = task.result as String?
            if (token != null) {
                registerDeviceToken(orgCode, token)
            }
        }
    }

    /**
     * Disposing the composite cancels every running request and socket subscription. In RxJava,
     * anything added to it afterwards is disposed immediately.
     */
    override fun onCleared() {
        super.onCleared()
        compositeDisposable.dispose()
    }

    override fun getHelpVideos(): ArrayList<HelpVideoData>? {
        return dataManager.helpVideos
    }

    /**
     * Topic names used at logout are built from this org code.
     */
    fun getOrgSlug(): String {
        return AppInfo.getOrgCode()
    }

    override fun getOrgDetails(): OrganizationDetails? {
        return getOrganizationDetails()
    }

    /**
     * Supplies the orgId that buildRefreshBody sends.
     */
    fun getOrgId(): Int {
        return AppInfo.getOrgId().toInt()
    }

    override fun getPermissionEnums2(vararg permissions: String?): Array<AppPermission> {
        return FileUtils.getPermissionEnums(*permissions)
    }

    override fun getPermissionEnumsList2(vararg permissions: String): List<AppPermission> {
        return FileUtils.getPermissionEnumsList(*permissions)
    }

    /**
     * instalmentId is left out of the body when it is null. Success posts LeadCreatedEvent with
     * the response. Failure shows the server message as a toast, or a null message for
     * non-Retrofit errors. This path does not go through handleError, so there is no token refresh
     * here.
     */
    override fun createLead(instalmentId: Int?) {
        val bodyObj = JsonObject()
        instalmentId?.let {
            bodyObj.addProperty("instalmentId", it)
        }
        postEvent(UiEvent.LoadingEvent(true))
        val call = dataManager.createLead(dataManager.accessToken, bodyObj)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
        val disposable = call.subscribe(
            { err ->
                postEvent(UiEvent.LoadingEvent(false))
                postEvent(UiEvent.LeadCreatedEvent(err))
            },
            { throwable ->
                postEvent(UiEvent.LoadingEvent(false))
                val errResponse = throwable as? RetrofitException
                postMessage(errResponse?.getErrorMessage(), null)
            })
        compositeDisposable.add(disposable)

    }

    /**
     * If the resource lookup fails for any reason, this returns an empty string instead of
     * throwing.
     */
    fun getStringSafe(resourceId: Int): String {
        return try {
            application.getString(resourceId)
        } catch (e: Exception) {
            ""
        }
    }

    fun getSchedulerProvider():SchedulerProvider{
        return schedulerProvider
    }

    fun getApplicationContext(): Application {
        return application
    }

    /**
     * Subscriptions that callers add here share the view model's lifetime and are disposed in
     * onCleared.
     */
    fun getDisposables(): CompositeDisposable {
        return compositeDisposable
    }

    /**
     * The type numbers are unique across the subclasses, and no subclass uses 6. A new event needs
     * a number that is not already taken.
     */
    companion object Events {
        // the int passed to UiEvent tells observers which kind of event arrived
        sealed class UiEvent(val type: Int) {
            class ErrorMessageEvent(val message: String?) : UiEvent(-1)

            /**
             * Carries the original bundle and tag, so an observer can pass them back to
             * retryAction. errorCode holds an ErrorType value.
             */
            class ApiErrorEvent(val bundle: Bundle?, val tag: String?, val errorCode: String?) :
                UiEvent(0)

            class ToastEvent(val message: String? = null, val code: Int? = null) : UiEvent(1)
            class LogoutEvent : UiEvent(2)
            class ClearDataEvent : UiEvent(3)
            class ResetSessionEvent : UiEvent(4)
            /**
             * refreshAuthToken, loadFeeSettings, loadOrgDetails and createLead post true before
             * their call and false when it ends.
             */
            class LoadingEvent(val loading: Boolean) : UiEvent(5)
            class FeeSettingsEvent(val feeSettingsModel: FeeSettingsModel) :
                UiEvent(7)

            class FeeSettingsErrorEvent : UiEvent(8)

            class LeadCreatedEvent(val leadResponse: CreateLeadResponse?) :
                UiEvent(9)

            class OrgDetailsEvent : UiEvent(10)
            class BlockedPackagesEvent(val blockedPackages: ArrayList<String>) :
                UiEvent(11)

            class TitleEvent(val title: String?) : UiEvent(12)
            class SocketEvent(val globalSocketEvent: GlobalSocketEvent) : UiEvent(13)
            class CmsBlockedPackagesEvent(val cmsBlockedPackages: ArrayList<String>) : UiEvent(14)
            class ConflictErrorEvent(val message: String?) :
                UiEvent(15)
        }
    }


}

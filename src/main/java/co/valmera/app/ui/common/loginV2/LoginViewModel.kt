/*
 * Drives the login screen. It loads the org's settings, logs in by org id, asks the server whether
 * a phone-verified user is registered, then either logs them in or hands back the data for a
 * sign-up, and checks for a forced update. Each request runs on the io scheduler and delivers its
 * result on the ui scheduler, where it is posted to LiveData as a loading, success or error
 * Resource. A parsed UserLoginDetails is stored through the store overrides, all of which forward
 * to baseView. checkUserRegistered returns registrationLiveData, and its fallback loginUser posts
 * to that same LiveData, so the caller observes one stream for the whole registration outcome.
 */
package co.valmera.app.ui.common.loginV2

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import events.Event
import io.reactivex.disposables.CompositeDisposable
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.base.ForceUpdateModel
import co.valmera.app.data.model.login_signup_otp.GuestLoginDetails
import co.valmera.app.data.model.login_signup_otp.ParentLoginDetails
import co.valmera.app.data.model.login_signup_otp.StudentLoginDetails
import co.valmera.app.data.model.login_signup_otp.TutorLoginDetails
import co.valmera.app.data.model.login_signup_otp.UserLoginDetails
import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseViewModelContract
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.common.loginV2.RegistrationResult.Conflict
import co.valmera.app.ui.common.loginV2.RegistrationResult.LoggedIn
import co.valmera.app.ui.common.loginV2.RegistrationResult.NewUser
import com.google.firebase.messaging.FirebaseMessaging
import com.truecaller.android.sdk.TrueProfile
import api.ApiService
import com.google.gson.Gson
import com.google.gson.JsonObject
import utils.ViewUtils
import constants.AppConstants
import helpers.PhoneUtil
import auth.WhatsAppDetails
import schedulers.SchedulerProvider
import javax.inject.Inject

/**
 * Login screen state holder. It delegates BaseViewModelContract to baseView, and each storeX or
 * show-error override below forwards to baseView, so login data and error display go through that
 * one object.
 */
class LoginViewModel @Inject constructor(
    val dataManager: ApiService,
    private val compositeDisposable: CompositeDisposable,
    private val schedulerProvider: SchedulerProvider,
    private val phoneUtil: PhoneUtil,
    val baseView: BaseViewModel
) : ViewModel(), BaseViewModelContract by baseView {

    companion object {}

    init {
        // Registers this view model with baseView as soon as it is built, before any request below
        // can run.
        baseView.setListener(this)
    }

    /**
     * Only fetchUserDetails posts here.
     */
    private val _loginLiveData = MutableLiveData<Resource<UserLoginDetails>>()
    val loginLiveData: LiveData<Resource<UserLoginDetails>> get() = _loginLiveData

    /**
     * fetchOrgSettings posts here, and so does fetchSettings, which calls it.
     */
    private val _orgSettingsLiveData = MutableLiveData<Resource<OrgSettingsResponse>>()
    val orgSettingsLiveData: LiveData<Resource<OrgSettingsResponse>> get() = _orgSettingsLiveData

    /**
     * checkForceUpdate posts Event(true, forceUpdate) when the request succeeds and Event(false,
     * null) when it fails.
     */
    private var _forceUpdateLiveData = MutableLiveData<Event<ForceUpdateModel.ForceUpdate>>()
    val forceUpdateLiveData: LiveData<Event<ForceUpdateModel.ForceUpdate>> get() = _forceUpdateLiveData

    /**
     * Not exposed as a property. Callers get it as the return value of checkUserRegistered, and
     * loginUser also posts its outcome here.
     */
    private val registrationLiveData = MutableLiveData<Resource<RegistrationResult>>()

    var otpLoginFlow = false

    /**
     * Read from dataManager on every access, so it shows what fetchOrgSettings last stored. When
     * it is null, checkUserRegistered falls back to its defaults.
     */
    private val orgSettings: OrgSettingsResponse?
        get() = dataManager.orgSettings

    /**
     * The defaults for orgId and orgCode are read from baseView on each call that omits them.
     */
    fun fetchOrgSettings(
        countryCode: String,
        timeZone: String,
        orgId: Int = baseView.getOrgId(),
        orgCode: String = baseView.getOrgSlug()
    ) {
        // Loading is posted at once, before the request is subscribed, so observers see it first.
        _orgSettingsLiveData.value = Resource.loading()
        compositeDisposable.add(
            dataManager.fetchOrgSettings(countryCode, timeZone, orgId, orgCode)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe(
                    { orgSettingsResponse ->
                        dataManager.setOrgSettings(orgSettingsResponse)
                        // The settings are stored in dataManager before success is posted, so an
                        // observer that reads orgSettings on success already sees the new values.
                        _orgSettingsLiveData.value = Resource.success(orgSettingsResponse)
                    },
                    {
                        // Any failure becomes the same generic error_occured message. The
                        // throwable's details are not passed on.
                        _orgSettingsLiveData.value =
                            Resource.error(
                                Error(
                                    ValmeraApplication.getInstance().getString(R.string.error_occured)
                                )
                            )
                    }
                )
        )
    }

    /**
     * Fetches the org's settings for a device that has none yet, for the country of the device's
     * locale. The device id is not part of the settings request.
     */
    fun fetchSettings(deviceId: String?, timeZone: String) {
        // Uses the default locale's country code, for example "IN" for an en_IN locale. orgId and
        // orgCode fall back to baseView's values.
        fetchOrgSettings(java.util.Locale.getDefault().country, timeZone)
    }

    /**
     * Sends {"orgId": orgId} to the org-code login and posts the parsed result to loginLiveData.
     */
    fun fetchUserDetails(orgId: Int) {
        _loginLiveData.value = Resource.loading()

        val jsonObject = JsonObject().apply {
            addProperty("orgId", orgId)
        }

        compositeDisposable.add(
            dataManager.loginWithOrgCode(jsonObject)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe(
                    { jsonResponse ->
                        val loginDetails = UserLoginDetails.parseUserDetailsV2(jsonResponse)
                        // If the response can't be parsed, a generic error is posted and nothing
                        // is stored.
                        if (loginDetails == null) {
                            _loginLiveData.value =
                                Resource.error(
                                    Error(
                                        ValmeraApplication.getInstance().getString(R.string.error_occured)
                                    )
                                )
                            return@subscribe
                        }
                        // Order of saving: storeLoginDetails (saveUserLogin) first, then
                        // storeUserDetails (saveLoginTokens).
                        storeLoginDetails(loginDetails)
                        storeUserDetails(loginDetails)
                        // Only a guest gets extra details stored, and for that type the parsed
                        // result is cast to GuestLoginDetails.
                        if (loginDetails.user.type == AppConstants.PersonType.GUEST.value) {
                            storeGuestDetails(loginDetails as GuestLoginDetails)
                        }
                        _loginLiveData.value = Resource.success(loginDetails)
                    },
                    {
                        _loginLiveData.value =
                            Resource.error(
                                Error(
                                    ValmeraApplication.getInstance().getString(R.string.error_occured)
                                )
                            )
                    }
                )
        )
    }

    /**
     * Leaves the general topic and the org-scoped one. For orgCode "abc" the second topic is
     * "abc_unregistered_user".
     */
    fun unsubscribeFromUnregisteredTopics(orgCode: String) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic("unregistered_user")
        FirebaseMessaging.getInstance().unsubscribeFromTopic(orgCode + "_unregistered_user")
    }

    fun checkUserRegistered(
        userType: Int,
        orgId: Int,
        trueProfile: TrueProfile?,
        whatsAppDetails: WhatsAppDetails?
    ): LiveData<Resource<RegistrationResult>> {
        // Loading is posted before the request, and the same LiveData is returned at the end, so
        // the caller can observe it before any result arrives.
        registrationLiveData.value = Resource.loading()
        // The national part of the Truecaller number. It is null when there is no trueProfile.
        val mobileNumber = trueProfile?.let {
            phoneUtil.splitPhoneNumber(it.phoneNumber, it.countryCode).second
        }
        // Lazy, so it is built on first use inside a callback and reads orgSettings then, not at
        // call time. Each missing setting falls back to NO, except saveUserInfoType and
        // isSecondaryVisible, which fall back to INVALID. The same instance gets user, the entered
        // number and the country list filled in before it is posted as NewUser.
        val data by lazy {
            RegistrationData(
                mobileNumber, null, null,
                orgSettings?.data?.isEmailRequired ?: AppConstants.YesNo.NO.value,
                orgSettings?.data?.isParentLoginAvailable ?: AppConstants.YesNo.NO.value,
                userType,
                orgSettings?.data?.isRetryViaCallEnabled ?: AppConstants.YesNo.NO.value,
                orgSettings?.data?.isMobileVerificationRequired ?: AppConstants.YesNo.NO.value,
                AppConstants.YesNo.NO.value, trueProfile, null, null,
                orgSettings?.data?.countryCode,
                orgSettings?.data?.saveUserInfoType ?: AppConstants.YesNo.INVALID.value,
                orgSettings?.data?.isSecondaryVisible ?: AppConstants.YesNo.INVALID.value,
                whatsAppDetails?.whatsappId ?: null
            )
        }
        // The body comes from buildTrueCallerRequest and carries the Truecaller profile, the
        // whatsappId and orgId.
        compositeDisposable.add(
            dataManager.checkUserRegistered(buildTrueCallerRequest(trueProfile, whatsAppDetails?.whatsappId, orgId))
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe(
                    {
                        // If the user can't be parsed, data.user is left unset and the exists
                        // check below fails, so the result is NewUser.
                        val user = UserLoginDetails.parseUser(it)
                        user?.let { userBase ->
                            data.user = userBase
                            // Only when a whatsappId was given is the entered number replaced by
                            // the server's fullMobileNo. For example, "919876543210" becomes
                            // "9876543210".
                            whatsAppDetails?.whatsappId?.let {
                                val whatsappNumber = user.fullMobileNo
                                // drop the "91" country code prefix
                                data.enteredMobileNumberOrEmail =
                                    whatsappNumber.removePrefix("91")
                            }
                        }
                        // The country list replaces data.countryResponse only when the response
                        // has one.
                        val countryList = UserLoginDetails.parseCountryList(it)
                        if (countryList != null)
                            data.countryResponse = countryList

                        // Decision: if the user exists and has signed up, the details are stored
                        // and LoggedIn is posted. If the user exists but has not signed up, and
                        // the org requires email or the user has no email, loginUser runs. In
                        // every other case NewUser(data) is posted for a sign-up.
                        if (user?.exists == AppConstants.YesNo.YES.value) {
                            if (ViewUtils.isTrue(user.signedUp)) {
                                val loginDetails = UserLoginDetails.parseUserDetailsV2(it)
                                if (loginDetails == null) {
                                    // Posts an error with no message, and the error title is
                                    // posted through baseView.
                                    registrationLiveData.value = Resource.error(null)
                                    baseView.postTitle(ValmeraApplication.appContext.getString(R.string.error_logging_in))
                                    return@subscribe
                                }
                                // Same storing sequence as loginUser: the common details first,
                                // then the details for tutor, student or parent, chosen by person
                                // type.
                                storeLoginDetails(loginDetails)
                                storeUserDetails(loginDetails)
                                if (loginDetails.user.type == AppConstants.PersonType.TUTOR.value) {
                                    storeTutorDetails(loginDetails as TutorLoginDetails)
                                } else if (loginDetails.user.type == AppConstants.PersonType.STUDENT.value) {
                                    storeStudentDetails(loginDetails as StudentLoginDetails)
                                } else if (loginDetails.user.type == AppConstants.PersonType.PARENT.value) {
                                    storeParentDetails(loginDetails as ParentLoginDetails)
                                }
                                // LoggedIn carries only the token. The details are already stored
                                // through baseView.
                                registrationLiveData.value =
                                    Resource.success(LoggedIn(loginDetails.token))
                            } else if (ViewUtils.isYes(orgSettings?.data?.isEmailRequired) || ViewUtils.isEmpty(user.email)) {
                                // Its result arrives later on registrationLiveData. countryISO
                                // falls back to "" and the entered number falls back to "" when it
                                // is null.
                                loginUser(
                                    user.type,
                                    user.name,
                                    orgSettings?.data?.countryISO ?: "",
                                    data.enteredMobileNumberOrEmail.orEmpty(),
                                    user.email,
                                    trueProfile,
                                    whatsAppDetails?.whatsappId
                                )
                            } else {
                                registrationLiveData.value = Resource.success(NewUser(data))
                            }
                        } else {
                            registrationLiveData.value = Resource.success(NewUser(data))
                        }
                    },
                    {
                        // A 404 is read as "not registered" and posted as NewUser, not as an
                        // error. A 409 becomes Conflict with the server's message. Any other
                        // failure posts an error and shows it through showApiError.
                        if (it is RetrofitException && it.statusCode == 404) {
                            registrationLiveData.value = Resource.success(NewUser(data))
                        } else if (it is RetrofitException && it.statusCode == 409) {
                            registrationLiveData.value = Resource.success(Conflict(it.errorMessage))
                        } else {
                            registrationLiveData.value = Resource.error(null)
                            showApiError(it as? RetrofitException, null, null)
                        }
                    }
                )
        )
        // Returns at once, still holding loading. The outcome arrives asynchronously.
        return registrationLiveData
    }

    /**
     * Asks the server whether this org code and app version must update, and posts the answer as
     * an Event.
     */
    fun checkForceUpdate(orgCode: String?, appVersionString: String?) {
        compositeDisposable.add(
            dataManager.fetchForceUpdate(orgCode, appVersionString)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe(
                    {
                        // An exception while building or posting the event is only printed. In
                        // that case no event is posted.
                        try {
                            _forceUpdateLiveData.value = Event(true, it.forceUpdate)
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    },
                    {
                        // The bundle passes the org code and version name to handleApiError under
                        // the tag "API_FORCE_UPDATE".
                        val bundle = Bundle()
                        bundle.putString("PARAM_ORG_CODE", orgCode)
                        bundle.putString("PARAM_VERSION_NAME", appVersionString)
                        val error = (it as? RetrofitException?)
                        // The false event is posted before the error is handled, so observers
                        // learn the check failed even if handling fails.
                        _forceUpdateLiveData.value = Event(false, null)
                        handleApiError(error, bundle, "API_FORCE_UPDATE")
                    }
                )
        )
    }

    /**
     * Logs in a user who exists but has not finished signing up. It is reached only from
     * checkUserRegistered and reports on registrationLiveData.
     */
    private fun loginUser(
        type: Int,
        name: String,
        countryExt: String,
        enteredMobileNumberOrEmail: String,
        email: String,
        trueProfile: TrueProfile?,
        whatsAppId: String?
    ) {
        compositeDisposable.add(
            dataManager.loginUser(
                buildLoginRequest(
                    type,
                    name,
                    countryExt,
                    enteredMobileNumberOrEmail,
                    email,
                    trueProfile,
                    whatsAppId
                )
            )
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe(
                    {
                        val loginDetails = UserLoginDetails.parseUserDetailsV2(it)
                        // When parsing fails, only the error title is posted, and
                        // registrationLiveData is not updated here.
                        if (loginDetails == null) {
                            baseView.postTitle(ValmeraApplication.appContext.getString(R.string.error_logging_in))
                            return@subscribe
                        }
                        storeLoginDetails(loginDetails)
                        storeUserDetails(loginDetails)

                        // Tutor, student and parent each get their type-specific details stored.
                        // Any other type stores only the common details.
                        if (loginDetails.user.type == AppConstants.PersonType.TUTOR.value) {
                            storeTutorDetails(loginDetails as TutorLoginDetails)
                        } else if (loginDetails.user.type == AppConstants.PersonType.STUDENT.value) {
                            storeStudentDetails(loginDetails as StudentLoginDetails)
                        } else if (loginDetails.user.type == AppConstants.PersonType.PARENT.value) {
                            storeParentDetails(loginDetails as ParentLoginDetails)
                        }
                        registrationLiveData.value = Resource.success(LoggedIn(loginDetails.token))
                    },
                    {
                        val error = (it as? RetrofitException?)
                        registrationLiveData.value = Resource.error(null)
                        // A 400 flagged as a validation error is shown as an invalid-OTP toast.
                        // Other failures, including throwables that are not RetrofitException
                        // (passed on as null), go to showApiError.
                        if (error?.statusCode == 400 && error.isValidationError) {
                            baseView.postEvent(
                                BaseViewModel.Events.UiEvent.ToastEvent(
                                    ValmeraApplication.appContext.getString(R.string.invalid_otp_try_again)
                                )
                            )
                        } else {
                            showApiError(error, null, null)
                        }
                    })
        )
    }

    /**
     * True only when dataManager's logged-in mode equals MODE_LOGGED_IN.
     */
    override fun isLoggedIn(): Boolean {
        return dataManager.currentUserLoggedInMode ==
                AppConstants.LoggedInMode.MODE_LOGGED_IN.type

    }

    private fun buildTrueCallerRequest(
        trueProfile: TrueProfile?,
        whatsappId: String?,
        orgId: Int
    ): JsonObject {
        // The profile is serialized with Gson. whatsappId may be null, and fingerprintId is the
        // device's Android id.
        val jsonObject = JsonObject()
        val gson = Gson()
        jsonObject.add("trueCallerProfile", gson.toJsonTree(trueProfile))
        jsonObject.addProperty("whatsappId", whatsappId)
        jsonObject.addProperty("newOtpLessURL", true)
        jsonObject.addProperty("orgId", orgId)
        jsonObject.addProperty(
            "fingerprintId",
            ValmeraApplication.getAndroidId()
        )
        return jsonObject
    }

    private fun buildLoginRequest(
        type: Int,
        name: String,
        countryExt: String,
        enteredMobileNumberOrEmail: String,
        email: String,
        trueProfile: TrueProfile?,
        whatsAppId: String?
    ): JsonObject {
        // Builds {type, name, contact: {countryExt, mobile, email}, trueCallerProfile, orgId,
        // whatsappId, newOtpLessURL, fingerprintId}, plus guestToken when one is stored.
        val jsonObject = JsonObject()
        jsonObject.addProperty("type", type)
        jsonObject.addProperty("name", name)
        val linkObject = JsonObject().apply {
            addProperty("countryExt", countryExt)
            addProperty("mobile", enteredMobileNumberOrEmail)
            addProperty("email", email)
        }
        jsonObject.add("contact", linkObject)
        val gson = Gson()

        trueProfile.run {
            jsonObject.add("trueCallerProfile", gson.toJsonTree(this))
        }

        // Unlike buildTrueCallerRequest, orgId here comes from baseView, not from a parameter.
        jsonObject.addProperty("orgId", baseView.getOrgId())
        jsonObject.addProperty("whatsappId", whatsAppId)
        jsonObject.addProperty("newOtpLessURL", true)
        jsonObject.addProperty(
            "fingerprintId",
            ValmeraApplication.getAndroidId()
        )
        // guestToken is added only when dataManager holds one. Otherwise the key is left out.
        dataManager.guestToken?.run {
            jsonObject.addProperty("guestToken", this)
        }
        return jsonObject
    }

    /**
     * The store overrides map to differently named saves: storeUserDetails calls saveLoginTokens,
     * while storeLoginDetails calls saveUserLogin.
     */
    override fun storeUserDetails(loginDetails: UserLoginDetails?) {
        baseView.saveLoginTokens(loginDetails)
    }

    override fun storeGuestDetails(loginDetails: GuestLoginDetails?) {
        baseView.saveGuestLogin(loginDetails)
    }

    override fun storeLoginDetails(loginDetails: UserLoginDetails?) {
        baseView.saveUserLogin(loginDetails)
    }

    override fun storeParentDetails(loginDetails: ParentLoginDetails?) {
        baseView.saveParentLogin(loginDetails)
    }

    override fun storeStudentDetails(loginDetails: StudentLoginDetails?) {
        baseView.saveStudentLogin(loginDetails)
    }

    override fun storeTutorDetails(loginDetails: TutorLoginDetails?) {
        baseView.saveTutorLoginDetails(loginDetails)
    }

    /**
     * checkForceUpdate reports its failures through this one. The registration flows use
     * showApiError instead.
     */
    override fun handleApiError(error: RetrofitException?, bundle: Bundle?, tag: String?) {
        baseView.handleApiError(error, bundle, tag)
    }

    override fun showProgress(show: Boolean) {
        baseView.showProgress(show)
    }

    override fun showErrorDialog(
        tag: Int?,
        errMsg: String?,
        title: String?,
        positiveText: String?,
        negativeText: String?
    ) {
        baseView.showErrorDialog(tag, errMsg, title, positiveText, negativeText)
    }

    override fun isInternetAvailable(): Boolean {
        return baseView.isInternetAvailable()
    }

    /**
     * checkUserRegistered and loginUser send here the errors they don't map to a result or a
     * toast.
     */
    override fun showApiError(error: RetrofitException?, bundle: Bundle?, tag: String?) {
        baseView.showApiError(error, bundle, tag)
    }

    override fun showBundleMessage(bundle: Bundle?, tag: String?) {
        baseView.showBundleMessage(bundle, tag)
    }

    override fun isOnline(): Boolean {
        return baseView.isOnline()
    }

    override fun isViewVisible(): Boolean {
        return baseView.isViewVisible()
    }

    override fun isViewAttached(): Boolean {
        return baseView.isViewAttached()
    }
}

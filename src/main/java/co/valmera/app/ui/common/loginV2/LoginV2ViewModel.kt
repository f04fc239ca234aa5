/*
 * Runs a login flow based on a one-time password (OTP). It requests and resends OTPs, submits the
 * entered OTP, and turns the server's answer into a success, registration, conflict or error
 * state. OTP results are published on otpLiveData and login results on loginLiveData, each wrapped
 * in Resource and set to loading before the request starts. Every Rx request subscribes on the IO
 * scheduler, delivers on the UI scheduler, and adds its disposable to the injected
 * CompositeDisposable. Saving tokens and per-role details, error handling and most contract
 * methods are forwarded to the injected BaseViewModel. When guest login is enabled, loginWithOtp
 * hands the whole flow to GuestLoginViewModel instead.
 */
package co.valmera.app.ui.common.loginV2

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.login_signup_otp.GenerateOtpResponse
import co.valmera.app.data.model.login_signup_otp.ParentLoginDetails
import co.valmera.app.data.model.login_signup_otp.StudentLoginDetails
import co.valmera.app.data.model.login_signup_otp.TutorLoginDetails
import co.valmera.app.data.model.login_signup_otp.UserLoginDetails
import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.data.network.retrofit.ApiResult
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseViewModelContract
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.GuestLoginViewModel
import co.valmera.app.ui.base.Resource
import constants.AppConstants
import api.ApiService
import io.reactivex.disposables.CompositeDisposable
import errors.ErrorWrapper
import com.google.gson.JsonObject
import results.isSuccess
import schedulers.SchedulerProvider
import utils.ViewUtils
import javax.inject.Inject

/**
 * All collaborators come in through the constructor, and base receives this instance in the init
 * block before any request method can run.
 */
class LoginV2ViewModel @Inject constructor(
    val compositeDisposable: CompositeDisposable,
    val schedulerProvider: SchedulerProvider,
    val base: BaseViewModel,
    val application: Application,
    val dataManager: ApiService,
    val guestLoginViewModel: GuestLoginViewModel
) : ViewModel(), BaseViewModelContract {

    /**
     * Shared by generateOtp and resendOtp, so one observer sees both flows: loading, then success
     * with the response data, or error.
     */
    private val otpLiveData: MutableLiveData<Resource<GenerateOtpResponse>> = MutableLiveData()
    fun getOtpLiveData(): LiveData<Resource<GenerateOtpResponse>> = otpLiveData
    /**
     * Set only through setOtpHash and read by both OTP requests; the key is left out of the
     * request body while this is null.
     */
    private var otpHash: String? = null
    /**
     * Returned by every non-guest loginWithOtp call and also updated later by verifyOtpAndLogin,
     * so repeated attempts all emit on this same holder.
     */
    private val loginLiveData: MutableLiveData<Resource<LoginState>> =
        MutableLiveData()

    init {
        base.setListener(this)
    }

    /**
     * Builds the body for OTP generation and resend. For example, loginType 0 with mobile
     * "5550100" and countryCode "+1" gives countryExt, mobile, viaSms 1, orgId, eventType and
     * otpCount, plus otpHash only when it is non-null.
     */
    fun buildOtpRequestParams(
        mobileOrEmail: String,
        countryCode: String,
        orgId: Int,
        loginType: Int,
        isRetryEvent: Boolean,
        retryVoice: Boolean,
        otpHash: String?,
        mockLoginEvent: String?,
        otpCount: Int?
    ) = JsonObject().apply {

        // login type 0 is mobile, 1 is email; any other type adds no contact
        when (loginType) {
            1 -> {
                addProperty("email", mobileOrEmail)
                addProperty("viaEmail", 1)
            }
            0 -> {
                addProperty("countryExt", countryCode)
                addProperty("mobile", mobileOrEmail)
                addProperty("viaSms", 1)
            }
        }
        when {
            // generateOtp passes false and resendOtp passes true, so retryVoice is sent only on a
            // resend.
            isRetryEvent -> {
                addProperty("retryVoice", retryVoice)
            }
        }
        addProperty("orgId", orgId)
        // eventType and otpCount are always written; Gson stores a null value as JSON null rather
        // than leaving the key out.
        addProperty("eventType", mockLoginEvent)
        addProperty("otpCount", otpCount)
        if (otpHash != null) {
            addProperty("otpHash", otpHash)
        }
    }

    /**
     * Builds the guest login body, with contact details nested under a "contact" object. Unlike
     * the other builders, orgId comes from base rather than from a parameter.
     */
    fun buildGuestLoginParams(
        loginType: Int,
        name: String,
        countryCode: String,
        mobile: String?,
        email: String?,
        otp: String,
        sessionId: Long
    ) = JsonObject().apply {
        addProperty("type", loginType)
        addProperty("name", name)
        val contactObject = JsonObject()
        contactObject.addProperty("countryExt", countryCode)
        contactObject.addProperty("mobile", mobile)
        // A null mobile or email is still added, as JSON null inside the contact object.
        contactObject.addProperty("email", email)
        add("contact",contactObject)
        addProperty("otp", otp)
        addProperty("sessionId", sessionId)
        addProperty("orgId", base.getOrgId())
        addProperty("fingerprintId", ValmeraApplication.getAndroidId())
        // guestToken is added only when the data manager holds one.
        dataManager.guestToken?.let {
            addProperty("guestToken", it)
        }
    }

    /**
     * True only when the stored logged-in mode equals the MODE_LOGGED_IN type value.
     */
    override fun isLoggedIn(): Boolean {
        return dataManager.loggedInMode == AppConstants.LoggedInMode.MODE_LOGGED_IN.type
    }

    fun setOtpHash(otpHash: String?) {
        this.otpHash = otpHash
    }

    /**
     * Builds the OTP login body. Any loginType other than 0 is sent as email here, while
     * buildOtpRequestParams adds a contact only for exactly 0 or 1.
     */
    fun buildOtpLoginParams(
        loginId: String,
        otp: String,
        loginType: Int,
        sessionId: Long,
        orgId: Int,
        viaLiveTrialLink: Boolean
    ) = JsonObject().apply {
        addProperty("otp", otp)
        addProperty("sessionId", sessionId)
        addProperty("orgId", orgId)
        addProperty("fingerprintId", ValmeraApplication.getAndroidId())
        // The boolean is sent as 1 or 0.
        addProperty("viaLiveTrialLink", if (viaLiveTrialLink) 1 else 0)
        if (loginType == 0) {
            // The country code comes from the cached org settings, not from the caller, and is an
            // empty string when no settings are cached.
            val countryCode = dataManager.getCachedOrgSettings()?.data?.countryISO ?: ""
            addProperty("countryExt", countryCode)
            addProperty("mobile", loginId)
        } else {
            addProperty("email", loginId)
        }
    }

    /**
     * Submits the OTP and resolves the outcome on loginLiveData: a saved session with
     * LoginSuccess, RegistrationRequired, ConflictError, or error.
     */
    fun loginWithOtp(
        enteredMobileNumberOrEmail: String,
        otp: String,
        loginType: Int,
        sessionId: Long,
        orgId: Int,
        viaLiveTrialLink: Boolean
    ): LiveData<Resource<LoginState>> {
        // The guest path returns the guest view model's LiveData. loginLiveData is never set to
        // loading here, and no request is made from this class.
        if (isGuestLoginEnabled()) {

            return guestLoginViewModel.loginWithOtpAsGuest(
                enteredMobileNumberOrEmail,
                otp,
                loginType,
                sessionId,
                orgId,
                viaLiveTrialLink,
                ::getCachedOrgSettings
            )
        }
        // Loading is set synchronously, before the request is subscribed.
        loginLiveData.setValue(Resource.loading())
        // Built lazily, so org settings are read only if a path needs registration data. Once
        // built, the same instance is reused: user and countryResponse are filled in before
        // RegistrationRequired is emitted. Missing settings default to NO, or to INVALID for
        // saveUserInfoType and isSecondaryVisible.
        val registrationData = lazy {
            RegistrationData(
                enteredMobileNumberOrEmail = enteredMobileNumberOrEmail,
                otp = otp,
                sessionId = sessionId,
                isEmailRequired = getCachedOrgSettings()?.data?.isEmailRequired
                    ?: AppConstants.YesNo.NO.value,
                isParentLoginAvailable = getCachedOrgSettings()?.data?.isParentLoginAvailable
                    ?: AppConstants.YesNo.NO.value,
                loginType = loginType,
                isRetryViaCallEnabled = getCachedOrgSettings()?.data?.isRetryViaCallEnabled
                    ?: AppConstants.YesNo.NO.value,
                isMobileVerificationRequired = getCachedOrgSettings()?.data?.isMobileVerificationRequired
                    ?: AppConstants.YesNo.NO.value,
                isTncAccepted = AppConstants.YesNo.NO.value,
                countryCode = getCachedOrgSettings()?.data?.countryCode,
                saveUserInfoType = getCachedOrgSettings()?.data?.saveUserInfoType
                    ?: AppConstants.YesNo.INVALID.value,
                isSecondaryVisible = getCachedOrgSettings()?.data?.isSecondaryVisible
                    ?: AppConstants.YesNo.INVALID.value
            )
        }

        dataManager.loginWithOtpRequest(
            buildOtpLoginParams(
                enteredMobileNumberOrEmail,
                otp,
                loginType,
                sessionId,
                orgId,
                viaLiveTrialLink
            )
        ).subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                val userResponse = UserLoginDetails.parseUser(response)
                userResponse?.let {
                    // Reading value here forces the lazy build whenever a user could be parsed,
                    // even on the signed-up path that never emits it.
                    registrationData.value.user = it
                }
                val countryList = UserLoginDetails.parseCountryList(response)
                countryList?.let {
                    registrationData.value.countryResponse = countryList
                }

                // Three outcomes. The user exists and is signed up: save the session. The user
                // exists but is not signed up: registration or verifyOtpAndLogin. No user, or
                // exists not YES: registration.
                if (userResponse != null && userResponse.exists == AppConstants.YesNo.YES.value) {
                    if (ViewUtils.isTrue(userResponse.signedUp)) {
                        // A response that cannot be parsed into user details posts a title message
                        // and returns early, so nothing is saved in that case.
                        val userDetails = UserLoginDetails.parseUserDetailsV2(response)
                        if (userDetails == null) {
                            base.postTitle(ValmeraApplication.appContext.getString(R.string.error_logging_in))
                            return@subscribe
                        }
                        // Saves run in a fixed order: notification count, login tokens, user
                        // session, then role-specific details. LoginSuccess is emitted only after
                        // all of them.
                        dataManager.setNotificationCount(UserLoginDetails.parseNotificationCount(userDetails))
                        saveUserDetails(userDetails)
                        saveUserSession(userDetails)
                        when {
                            // Each cast relies on parseUserDetailsV2 returning the subclass that
                            // matches user.type. A type matching none of the three skips the
                            // role-specific save but still emits LoginSuccess.
                            userDetails.user.type == AppConstants.PersonType.TUTOR.value -> {
                                saveTutorDetails(userDetails as TutorLoginDetails)
                            }
                            userDetails.user.type == AppConstants.PersonType.STUDENT.value -> {
                                saveStudentDetails(userDetails as StudentLoginDetails)
                            }
                            userDetails.user.type == AppConstants.PersonType.PARENT.value -> {
                                saveParentDetails(userDetails as ParentLoginDetails)
                            }
                        }
                        // The success state carries the token taken from the parsed details.
                        loginLiveData.setValue(Resource.success(LoginState.LoginSuccess(userDetails.token)))
                    } else {
                        val orgSettings = getCachedOrgSettings()
                        // An existing user who has not finished signing up is sent to registration
                        // only when the org requires email and the user has no email yet;
                        // otherwise the account is completed directly through the guest login
                        // request with the same otp and sessionId.
                        if (!ViewUtils.isNullOrZero(orgSettings?.data?.isEmailRequired) && ViewUtils.isNullOrEmpty(
                                userResponse.email
                            )
                        ) {
                            loginLiveData.setValue(
                                Resource.success(
                                    LoginState.RegistrationRequired(
                                        registrationData.value
                                    )
                                )
                            )
                        } else {
                            // No state is emitted here. loginLiveData stays at loading until
                            // verifyOtpAndLogin's request finishes, and the cached countryISO is
                            // passed as the country code.
                            verifyOtpAndLogin(
                                userResponse.type,
                                userResponse.name,
                                getCachedOrgSettings()?.data?.countryISO ?: "",
                                userResponse.mobile,
                                userResponse.email,
                                otp,
                                sessionId
                            )
                        }
                    }
                } else {
                    // Reached when no user was parsed or exists is not YES. The user is then
                    // treated as new.
                    loginLiveData.setValue(
                        Resource.success(
                            LoginState.RegistrationRequired(
                                registrationData.value
                            )
                        )
                    )
                }
            },
                { throwable ->
                    val error = throwable as? RetrofitException
                    when {
                        // A 404 is treated as an unknown user and reported as a success carrying
                        // RegistrationRequired, not as an error.
                        error != null && error.code == 404 -> {
                            loginLiveData.setValue(
                                Resource.success(
                                    LoginState.RegistrationRequired(
                                        registrationData.value
                                    )
                                )
                            )
                        }
                        // A 409 passes the server's error message through ConflictError.
                        error != null && error.code == 409 -> {
                            loginLiveData.setValue(
                                Resource.success(
                                    LoginState.ConflictError(
                                        error.errorMessage
                                    )
                                )
                            )
                        }
                        else -> {
                            // Any other failure emits error(null) and then delegates to base. For
                            // a non-Retrofit throwable, error is null when handed over.
                            loginLiveData.setValue(Resource.error(null))
                            handleApiError(error, null, null)
                        }
                    }
                })
            .also { compositeDisposable.add(it) }

        return loginLiveData
    }

    /**
     * Fetches org settings into a fresh LiveData on each call. orgId and orgCode default to the
     * values held by base.
     */
    fun fetchOrgSettings(
        countryCode: String,
        timeZone: String,
        orgId: Int = base.getOrgId(),
        orgCode: String = base.getOrgSlug()
    ): LiveData<Resource<OrgSettingsResponse>> {
        val responseLiveData: MutableLiveData<Resource<OrgSettingsResponse>> = MutableLiveData()
        responseLiveData.value = Resource.loading(null)

        val orgSettingsLiveData = dataManager.fetchOrgSettingsResult(
            countryCode,
            timeZone,
            orgId,
            orgCode
        )

        // The observer removes itself on its first emission, so only the first result is handled
        // and no lifecycle owner is needed. If the source never emits, the observer stays
        // registered.
        orgSettingsLiveData.observeForever(object : Observer<ApiResult<OrgSettingsResponse>> {
            override fun onChanged(apiResult: ApiResult<OrgSettingsResponse>) {
                orgSettingsLiveData.removeObserver(this)
                if (apiResult.isSuccess()) {
                    // Date-time stamp and time format are stored in the data manager before
                    // success is posted, so observers of the result can already read them.
                    apiResult.data.data?.dateTimeStamp?.apply {
                        dataManager.setDateTimeStamp(this)
                    }
                    apiResult.data.data?.timeFormat?.apply {
                        dataManager.setTimeFormat(this)
                    }
                    // The whole response is posted, not only its inner data.
                    responseLiveData.setValue(Resource.success(apiResult.data))
                } else {
                    responseLiveData.setValue(Resource.error(apiResult.error))
                }
            }
        })
        return responseLiveData
    }

    /**
     * Requests the first OTP. isRetryEvent is false and otpCount is null, so retryVoice never
     * reaches the body. A failure only sets the error state and is not passed to handleApiError.
     */
    fun generateOtp(
        enteredMobileNumberOrEmail: String,
        orgId: Int,
        loginType: Int,
        retryVoice: Boolean,
        mockLoginEventType: String,
        countryExtension: String
    ) {
        otpLiveData.setValue(Resource.loading())
        dataManager.generateOtpRequest(
            buildOtpRequestParams(
                enteredMobileNumberOrEmail,
                countryExtension,
                orgId,
                loginType,
                isRetryEvent = false,
                retryVoice,
                otpHash,
                mockLoginEventType,
                null
            )
        )
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({
                // Only the data field of the response is published.
                otpLiveData.setValue(Resource.success(it.data))

            },
                {
                    otpLiveData.setValue(
                        Resource.error(
                            ErrorWrapper(
                                it as? RetrofitException
                            )
                        )
                    )
                })
            .also { compositeDisposable.add(it) }
    }

    /**
     * Requests another OTP with isRetryEvent true, so retryVoice and the caller's otpCount are
     * sent.
     */
    fun resendOtp(
        enteredMobileNumberOrEmail: String,
        orgId: Int,
        loginType: Int,
        retryVoice: Boolean,
        mockLoginEventType: String?,
        otpCount: Int?,
        countryExtension: String
    ) {
        otpLiveData.setValue(Resource.loading())

        dataManager.resendOtpRequest(
            buildOtpRequestParams(
                enteredMobileNumberOrEmail,
                countryExtension,
                orgId,
                loginType,
                isRetryEvent = true,
                retryVoice,
                otpHash,
                mockLoginEventType,
                otpCount
            )
        )
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({
                otpLiveData.setValue(Resource.success(it.data))

            },
                {
                    otpLiveData.setValue(
                        Resource.error(
                            ErrorWrapper(
                                it as? RetrofitException
                            )
                        )
                    )
                    // Unlike generateOtp, a resend failure is also forwarded to base after the
                    // error state is set.
                    handleApiError(it as? RetrofitException, null, null)
                })
            .also { compositeDisposable.add(it) }
    }

    /**
     * Reads the data manager's cached copy without a network call. It is also passed by reference
     * to the guest login flow.
     */
    fun getCachedOrgSettings(): OrgSettingsResponse? {
        return dataManager.getCachedOrgSettings()
    }

    /**
     * Completes login for an existing user who is not yet signed up, using the guest login request
     * with the same otp and sessionId. The result is emitted on loginLiveData.
     */
    fun verifyOtpAndLogin(
        type: Int,
        name: String,
        countryCode: String,
        mobile: String?,
        email: String?,
        otp: String,
        sessionId: Long
    ) {
        dataManager.guestLoginRequest(buildGuestLoginParams(type,name,countryCode,mobile,email,otp,sessionId))
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                val userDetails = UserLoginDetails.parseUserDetailsV2(response)
                // An unparseable response posts a title message and leaves loginLiveData
                // unchanged, still at loading.
                if (userDetails == null) {
                    base.postTitle(ValmeraApplication.appContext.getString(R.string.error_logging_in))
                    return@subscribe
                }
                    // Same save order and role dispatch as the signed-up branch of loginWithOtp.
                    dataManager.setNotificationCount(UserLoginDetails.parseNotificationCount(userDetails))
                    saveUserDetails(userDetails)
                    saveUserSession(userDetails)
                    when (userDetails.user.type) {
                        AppConstants.PersonType.TUTOR.value -> {
                            saveTutorDetails(userDetails as TutorLoginDetails)
                        }
                        AppConstants.PersonType.STUDENT.value -> {
                            saveStudentDetails(userDetails as StudentLoginDetails)
                        }
                        AppConstants.PersonType.PARENT.value -> {
                            saveParentDetails(userDetails as ParentLoginDetails)
                        }
                    }
                    loginLiveData.setValue(Resource.success(LoginState.LoginSuccess(userDetails.token)))
            },
                {
                    val error = it as? RetrofitException
                    // The error state is set first, so both branches below run after observers
                    // have already seen the failure.
                    loginLiveData.value = Resource.error(null)
                    // Only a 400 flagged as an OTP error shows the invalid-OTP toast; everything
                    // else, including non-Retrofit throwables passed as null, goes to
                    // handleApiError.
                    if (error != null && error.code == 400 && error.isOtpError) {
                        base.postEvent(BaseViewModel.Events.UiEvent.ToastEvent(ValmeraApplication.appContext.getString(R.string.invalid_otp_try_again)))
                    } else {
                        handleApiError(error, null, null)
                    }
                })
            .also { compositeDisposable.add(it) }
    }

    /**
     * This and the contract overrides below forward unchanged to base.
     */
    override fun handleRetryAction(bundle: Bundle?, msg: String?) {
        base.handleRetryAction(bundle, msg)
    }

    /**
     * Login tokens are saved by base; saveUserSession saves the user login separately.
     */
    fun saveUserDetails(userDetails: UserLoginDetails) {
        base.saveLoginTokens(userDetails)
    }

    fun saveStudentDetails(userDetails: StudentLoginDetails) {
        base.saveStudentLogin(userDetails)
    }

    fun saveParentDetails(userDetails: ParentLoginDetails) {
        base.saveParentLogin(userDetails)
    }

    fun saveTutorDetails(userDetails: TutorLoginDetails) {
        base.saveTutorLoginDetails(userDetails)
    }

    fun saveUserSession(userDetails: UserLoginDetails) {
        base.saveUserLogin(userDetails)
    }

    override fun showEmailOrMobileDialog(
        type: Int?,
        getText: String,
        mobile: String,
        email: String,
        countryExt: String
    ) {
        base.showEmailOrMobileDialog(type, getText, mobile, email, countryExt)
    }

    override fun loadOrgDetails(ignoreTimeDiff: Boolean) {
        base.loadOrgDetails(ignoreTimeDiff)
    }

    override fun syncSession(b: Boolean) {
        base.syncSession(b)
    }

    override fun hasInternet(): Boolean {
       return base.hasInternet()
    }

    /**
     * Used by loginWithOtp, resendOtp and verifyOtpAndLogin, always with a null bundle and null
     * message.
     */
    override fun handleApiError(error: RetrofitException?, bundle: Bundle?, errorMsg: String?) {
        base.handleApiError(error, bundle, errorMsg)
    }

    override fun isAttached(): Boolean {
        return  base.isAttached()
    }
    /**
     * Read on every loginWithOtp call, so a change in base switches the next attempt between the
     * guest and normal paths.
     */
    override fun isGuestLoginEnabled(): Boolean {
        return base.isGuestLoginEnabled()
    }
}

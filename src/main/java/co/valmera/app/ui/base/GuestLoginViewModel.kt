/*
 * Signs a user in with an OTP through the guest login request and reports the outcome as LiveData.
 * The request body is built from the contact, OTP, session, org, device id and any stored guest
 * token. A parsed answer has its tokens and login saved through BaseViewModel, and success carries
 * the token. A 404 becomes a registration step and a 409 a conflict, both posted as success
 * states; other failures post an error.
 */
package co.valmera.app.ui.base

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import api.ApiService
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.login_signup_otp.GuestLoginDetails
import co.valmera.app.data.model.login_signup_otp.UserLoginDetails
import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.common.loginV2.LoginState
import co.valmera.app.ui.common.loginV2.RegistrationData
import com.google.gson.JsonObject
import constants.AppConstants
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject

/**
 * OTP sign-in where the org allows guests: the OTP signs in through the guest login request, and
 * a guest (or a registered user) is saved as a signed-in session like any other.
 */
class GuestLoginViewModel @Inject constructor(
    private val dataManager: ApiService,
    private val schedulerProvider: SchedulerProvider,
    private val compositeDisposable: CompositeDisposable,
    private val base: BaseViewModel
) {
    fun loginWithOtpAsGuest(
        enteredMobileNumberOrEmail: String,
        otp: String,
        loginType: Int,
        sessionId: Long,
        orgId: Int,
        viaLiveTrialLink: Boolean,
        orgSettings: () -> OrgSettingsResponse?
    ): LiveData<Resource<LoginState>> {
        // The LiveData starts in loading, so an observer sees loading before the request returns.
        val liveData = MutableLiveData<Resource<LoginState>>(Resource.loading())
        val body = JsonObject().apply {
            addProperty("otp", otp)
            addProperty("sessionId", sessionId)
            addProperty("orgId", orgId)
            addProperty("fingerprintId", ValmeraApplication.getAndroidId())
            // The flag is sent as a number, 1 or 0.
            addProperty("viaLiveTrialLink", if (viaLiveTrialLink) 1 else 0)
            // Login type 0 sends a mobile number with the org's country ISO code, or an empty code
            // when the settings are missing; any other type sends the contact as an email.
            if (loginType == 0) {
                addProperty("countryExt", orgSettings()?.data?.countryISO ?: "")
                addProperty("mobile", enteredMobileNumberOrEmail)
            } else {
                addProperty("email", enteredMobileNumberOrEmail)
            }
            // The guest token is added only when one is stored.
            dataManager.guestToken?.let { addProperty("guestToken", it) }
        }
        // The request is held in the composite disposable, so clearing it drops the request. The
        // answer is observed on the provider's UI scheduler because liveData.value is set
        // directly.
        compositeDisposable.add(dataManager.guestLoginRequest(body)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                val details = UserLoginDetails.parseUserDetailsV2(response)
                if (details == null) {
                    // An answer that does not parse posts an error with no throwable.
                    liveData.value = Resource.error(null)
                    return@subscribe
                }
                // The tokens are saved first, then the user login; the guest login is saved as
                // well only when the parsed details are GuestLoginDetails.
                base.saveLoginTokens(details)
                base.saveUserLogin(details)
                if (details is GuestLoginDetails) base.saveGuestLogin(details)
                liveData.value = Resource.success(LoginState.LoginSuccess(details.token))
            }, { throwable ->
                val error = throwable as? RetrofitException
                // A failure that is not a RetrofitException has no code and falls to the error
                // branch. A 404 means the contact has no account yet. For example, an email
                // contact with login type 1 yields RegistrationData for that email, built from the
                // settings as orgSettings returns them at this point.
                liveData.value = when (error?.getCode()) {
                    404 -> Resource.success(LoginState.RegistrationRequired(registrationData(
                        enteredMobileNumberOrEmail, otp, sessionId, loginType, orgSettings())))
                    409 -> Resource.success(LoginState.ConflictError(error.errorMessage))
                    else -> Resource.error(error)
                }
            }))
        return liveData
    }

    /**
     * Missing settings give NO for the yes/no flags, INVALID for saveUserInfoType and
     * isSecondaryVisible, and a null country code. The terms are never marked accepted here.
     */
    private fun registrationData(
        contact: String, otp: String, sessionId: Long, loginType: Int, settings: OrgSettingsResponse?
    ) = RegistrationData(
        enteredMobileNumberOrEmail = contact,
        otp = otp,
        sessionId = sessionId,
        isEmailRequired = settings?.data?.isEmailRequired ?: AppConstants.YesNo.NO.value,
        isParentLoginAvailable = settings?.data?.isParentLoginAvailable ?: AppConstants.YesNo.NO.value,
        loginType = loginType,
        isRetryViaCallEnabled = settings?.data?.isRetryViaCallEnabled ?: AppConstants.YesNo.NO.value,
        isMobileVerificationRequired = settings?.data?.isMobileVerificationRequired ?: AppConstants.YesNo.NO.value,
        isTncAccepted = AppConstants.YesNo.NO.value,
        countryCode = settings?.data?.countryCode,
        saveUserInfoType = settings?.data?.saveUserInfoType ?: AppConstants.YesNo.INVALID.value,
        isSecondaryVisible = settings?.data?.isSecondaryVisible ?: AppConstants.YesNo.INVALID.value
    )
}

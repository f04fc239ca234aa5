package co.valmera.app.ui.common.loginV2

import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.signups.CountryResponse
import com.truecaller.android.sdk.TrueProfile

/** What the sign-up flow needs from a sign-in attempt that found no registered user. */
data class RegistrationData(
    var enteredMobileNumberOrEmail: String?,
    val otp: String?,
    val sessionId: Long?,
    val isEmailRequired: Int,
    val isParentLoginAvailable: Int,
    val loginType: Int,
    val isRetryViaCallEnabled: Int,
    val isMobileVerificationRequired: Int,
    val isTncAccepted: Int,
    val trueProfile: TrueProfile? = null,
    var user: UserBaseModel? = null,
    var countryResponse: ArrayList<CountryResponse>? = null,
    val countryCode: String?,
    val saveUserInfoType: Int,
    val isSecondaryVisible: Int,
    val whatsappId: String? = null
)

package auth

import com.otpless.dto.OtplessResponse
import com.truecaller.android.sdk.TrueProfile

/** Signs in with a profile that a sign-in SDK shared: Truecaller's or OTPless's (WhatsApp). */
interface LoginHelper {
    fun loginUser(
        loginType: Int,
        trueProfile: TrueProfile? = null,
        otplessResult: OtplessResponse? = null
    )
}

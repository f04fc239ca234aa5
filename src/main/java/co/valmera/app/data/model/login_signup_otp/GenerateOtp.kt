/*
 * Holds the "data" object of a generate-OTP reply; it stays null when that key is absent.
 */
package co.valmera.app.data.model.login_signup_otp

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class GenerateOtp(
    @Expose
    @SerializedName("data")
    val data: GenerateOtpResponse? = null
)

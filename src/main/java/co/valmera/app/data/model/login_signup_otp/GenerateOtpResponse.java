package co.valmera.app.data.model.login_signup_otp;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** The backend's answer to an OTP request: the session that the OTP belongs to. */
public class GenerateOtpResponse {

    @SerializedName("sessionId")
    @Expose
    private Long sessionId;

    public Long getSessionId() {
        return sessionId;
    }
}

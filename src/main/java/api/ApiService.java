package api;

import com.google.gson.JsonObject;

import co.valmera.app.data.model.login_signup_otp.GenerateOtp;
import io.reactivex.Observable;

/**
 * The data manager: the app's one access to its stored session and settings (the valmera_pref
 * SharedPreferences) and to the backend.
 */
public interface ApiService {

    int getUserId();

    int getUserType();

    int getOrgId();

    /** 1 when logging events is turned off for this user. */
    boolean isLoggerDisabled();

    /** The org's flag for asynchronous media codec queueing, read with ViewUtils.isEnabled. */
    int getAsyncQueueingConfig();

    void setSignedUp(boolean signedUp);

    /** Asks the backend to send an OTP to the mobile or email in the request. */
    Observable<GenerateOtp> generateOtpRequest(JsonObject request);

    Observable<GenerateOtp> resendOtpRequest(JsonObject request);

    /** Signs in with the OTP of a session; the answer holds the user, the tokens and the org. */
    Observable<JsonObject> loginWithOtpRequest(JsonObject request);
}

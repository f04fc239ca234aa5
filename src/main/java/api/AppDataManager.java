package api;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;

import javax.inject.Inject;
import javax.inject.Singleton;

import co.valmera.app.data.model.login_signup_otp.GenerateOtp;
import io.reactivex.Observable;

/** The one implementation of ApiService; its values live in the valmera_pref SharedPreferences. */
@Singleton
public class AppDataManager implements ApiService {

    public static final String PREF_NAME = "valmera_pref";
    static final String PREF_KEY_CURRENT_USER_ID = "PREF_KEY_CURRENT_USER_ID";
    static final String PREF_KEY_CURRENT_USER_TYPE = "PREF_KEY_CURRENT_USER_TYPE";
    static final String PREF_KEY_CURRENT_ORG_ID = "PREF_KEY_CURRENT_ORG_ID";
    static final String PREF_KEY_LOGGER_DISABLED = "PREF_KEY_LOGGER_DISABLED";
    static final String PREF_KEY_ASYNC_QUEUEING_CONFIG = "PREF_KEY_ASYNC_QUEUEING_CONFIG";
    static final String PREF_KEY_SIGNED_UP = "PREF_KEY_SIGNED_UP";

    private final SharedPreferences prefs;
    private final ApiEndpoints api;

    @Inject
    public AppDataManager(Context context, ApiEndpoints api) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        this.api = api;
    }

    @Override
    public int getUserId() {
        return prefs.getInt(PREF_KEY_CURRENT_USER_ID, -1);
    }

    @Override
    public int getUserType() {
        return prefs.getInt(PREF_KEY_CURRENT_USER_TYPE, -1);
    }

    @Override
    public int getOrgId() {
        return prefs.getInt(PREF_KEY_CURRENT_ORG_ID, -1);
    }

    @Override
    public boolean isLoggerDisabled() {
        return prefs.getBoolean(PREF_KEY_LOGGER_DISABLED, false);
    }

    @Override
    public int getAsyncQueueingConfig() {
        return prefs.getInt(PREF_KEY_ASYNC_QUEUEING_CONFIG, 0);
    }

    @Override
    public void setSignedUp(boolean signedUp) {
        prefs.edit().putBoolean(PREF_KEY_SIGNED_UP, signedUp).apply();
    }

    @Override
    public Observable<GenerateOtp> generateOtpRequest(JsonObject request) {
        return api.generateOtp(request);
    }

    @Override
    public Observable<GenerateOtp> resendOtpRequest(JsonObject request) {
        return api.resendOtp(request);
    }

    @Override
    public Observable<JsonObject> loginWithOtpRequest(JsonObject request) {
        return api.loginWithOtp(request);
    }
}

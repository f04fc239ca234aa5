package api;

import com.google.gson.JsonObject;

import co.valmera.app.data.model.login_signup_otp.GenerateOtp;
import io.reactivex.Observable;
import retrofit2.http.Body;
import retrofit2.http.POST;

/** The backend's endpoints (Retrofit); the data manager makes every call through them. */
public interface ApiEndpoints {

    @POST("v2/otp/generate")
    Observable<GenerateOtp> generateOtp(@Body JsonObject body);

    @POST("v2/otp/resend")
    Observable<GenerateOtp> resendOtp(@Body JsonObject body);

    @POST("v2/users/otp/login")
    Observable<JsonObject> loginWithOtp(@Body JsonObject body);
}

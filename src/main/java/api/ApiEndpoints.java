package api;

import com.google.gson.JsonObject;

import co.valmera.app.data.model.base.AuthTokenModel;
import co.valmera.app.data.model.base.BaseResponseModel;
import co.valmera.app.data.model.base.BlockedPackagesResponse;
import co.valmera.app.data.model.base.ForceUpdateModel;
import co.valmera.app.data.model.base.UserDetailsResponse;
import co.valmera.app.data.model.login_signup_otp.GenerateOtp;
import co.valmera.app.data.model.login_signup_otp.OrgDetailsResponse;
import co.valmera.app.data.model.payments.ezcredit.CreateLeadResponse;
import co.valmera.app.data.model.payments.settings.FeeSettingsModel;
import co.valmera.app.data.model.splash.OrgSettingsResponse;
import io.reactivex.Observable;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

/** The backend's endpoints (Retrofit); the data manager makes every call through them. */
public interface ApiEndpoints {

    @POST("v2/otp/generate")
    Observable<GenerateOtp> generateOtp(@Body JsonObject body);

    @POST("v2/otp/resend")
    Observable<GenerateOtp> resendOtp(@Body JsonObject body);

    @POST("v2/users/otp/login")
    Observable<JsonObject> loginWithOtp(@Body JsonObject body);

    @POST("v2/users/otp/guest/login")
    Observable<JsonObject> guestLogin(@Body JsonObject body);

    @POST("v2/users/login")
    Observable<JsonObject> loginUser(@Body JsonObject body);

    @POST("v2/users/check")
    Observable<JsonObject> checkUserRegistered(@Body JsonObject body);

    @POST("v2/orgs/login")
    Observable<JsonObject> loginWithOrgCode(@Body JsonObject body);

    @POST("v2/users/token/refresh")
    Observable<AuthTokenModel> refreshAuthToken(@Body JsonObject body);

    @PUT("v2/users/device/token")
    Observable<BaseResponseModel> updateDeviceToken(@Header("x-access-token") String token,
                                                    @Body JsonObject body);

    @GET("v2/users/details")
    Observable<UserDetailsResponse> userDetails(@Header("x-access-token") String token);

    @GET("v2/users/blocked/packages")
    Observable<BlockedPackagesResponse> blockedPackages(@Header("x-access-token") String token);

    @GET("v2/orgs/details")
    Observable<OrgDetailsResponse> orgDetails(@Header("x-access-token") String token);

    @GET("v2/orgs/settings")
    Observable<OrgSettingsResponse> orgSettings(@Query("countryCode") String countryCode,
                                                @Query("timeZone") String timeZone,
                                                @Query("orgId") int orgId,
                                                @Query("orgCode") String orgCode);

    /** A null tutorId is left out of the query. */
    @GET("v2/payments/settings")
    Observable<FeeSettingsModel> feeSettings(@Header("x-access-token") String token,
                                             @Query("tutorId") Integer tutorId);

    @POST("v2/payments/lead")
    Observable<CreateLeadResponse> createLead(@Header("x-access-token") String token,
                                              @Body JsonObject body);

    @GET("v2/app/force-update")
    Observable<ForceUpdateModel> forceUpdate(@Query("orgCode") String orgCode,
                                             @Query("appVersion") String appVersion);

    /** Reports a deeplink that the user opened: {"deeplink":{"screen":...,"paramOne":...}}. */
    @POST("v2/users/deeplink")
    Observable<BaseResponseModel> sendDeeplink(@Header("x-access-token") String token,
                                               @Body JsonObject body);
}

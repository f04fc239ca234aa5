package co.valmera.app.data.network.retrofit;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * A failed backend call, as the data manager's calls report it: an HTTP error with its status and
 * the backend's message, a network failure, or an unexpected error.
 */
public class RetrofitException extends RuntimeException {

    public enum Kind {
        /** An IOException while talking to the server. */
        NETWORK,
        /** The server answered with a non-2xx status. */
        HTTP,
        /** Anything else. */
        UNEXPECTED
    }

    private final String url;
    private final Response<?> response;
    private final Kind kind;
    private final Retrofit retrofit;
    private final String errorMessage;
    private final boolean tokenExpired;
    private final boolean otpError;
    private final boolean validationError;

    RetrofitException(String message, String url, Response<?> response, Kind kind, Throwable exception,
                      Retrofit retrofit) {
        super(message, exception);
        this.url = url;
        this.response = response;
        this.kind = kind;
        this.retrofit = retrofit;
        JsonObject body = parseErrorBody(response);
        this.errorMessage = body != null && body.has("message") && !body.get("message").isJsonNull()
                ? body.get("message").getAsString() : null;
        this.tokenExpired = isFlagSet(body, "tokenExpired");
        this.otpError = isFlagSet(body, "isOtpError");
        this.validationError = isFlagSet(body, "isValidationError");
    }

    /** A flag of the error body, sent as true or as 1. */
    private static boolean isFlagSet(JsonObject body, String key) {
        JsonElement flag = body != null ? body.get(key) : null;
        return flag != null && flag.isJsonPrimitive()
                && (flag.getAsJsonPrimitive().isBoolean() ? flag.getAsBoolean() : flag.getAsInt() == 1);
    }

    public static RetrofitException httpError(String url, Response<?> response, Retrofit retrofit) {
        String message = response.code() + " " + response.message();
        return new RetrofitException(message, url, response, Kind.HTTP, null, retrofit);
    }

    public static RetrofitException networkError(IOException exception) {
        return new RetrofitException(exception.getMessage(), null, null, Kind.NETWORK, exception, null);
    }

    public static RetrofitException unexpectedError(Throwable exception) {
        return new RetrofitException(exception.getMessage(), null, null, Kind.UNEXPECTED, exception, null);
    }

    private static JsonObject parseErrorBody(Response<?> response) {
        if (response == null || response.errorBody() == null) return null;
        try {
            JsonElement element = JsonParser.parseString(response.errorBody().string());
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    public String getUrl() {
        return url;
    }

    public Response<?> getResponse() {
        return response;
    }

    public Kind getKind() {
        return kind;
    }

    /** The HTTP status; -1 when the call got no answer. */
    public int getCode() {
        return response != null ? response.code() : -1;
    }

    public int getStatusCode() {
        return getCode();
    }

    /** The backend's own message for the failure, when it sent one. */
    public String getErrorMessage() {
        return errorMessage;
    }

    /** A 401 whose body says that the access token expired (as opposed to a signed-out user). */
    public boolean isTokenExpired() {
        return tokenExpired;
    }

    /** A 400 that the backend marks as a wrong or expired OTP. */
    public boolean isOtpError() {
        return otpError;
    }

    /** A 400 that the backend marks as a failed validation of the request. */
    public boolean isValidationError() {
        return validationError;
    }

    /** The session is no longer valid: the login screen opens (for work that runs with no screen at hand). */
    public void handleUnauthorized() {
        android.content.Context context = co.valmera.app.ValmeraApplication.getAppContext();
        if (context == null) return;
        android.content.Intent intent = new android.content.Intent(context, co.valmera.app.ui.common.loginV2.LoginLandingActivity.class)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK);
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> context.startActivity(intent));
    }
}

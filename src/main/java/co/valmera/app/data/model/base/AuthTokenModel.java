package co.valmera.app.data.model.base;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** The backend's answer to a token refresh: the new access token and when it expires. */
public class AuthTokenModel {

    @SerializedName("data")
    @Expose
    private AuthToken authToken;

    public AuthToken getAuthToken() {
        return authToken;
    }

    /** An access token with its expiry time. */
    public static class AuthToken {

        @SerializedName("token")
        @Expose
        private String token;

        @SerializedName("tokenExpiryTime")
        @Expose
        private String tokenExpiryTime;

        public String getToken() {
            return token;
        }

        public String getTokenExpiryTime() {
            return tokenExpiryTime;
        }
    }
}

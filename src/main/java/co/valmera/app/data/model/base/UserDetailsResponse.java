package co.valmera.app.data.model.base;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import co.valmera.app.data.model.login_signup_otp.AllUserData;

/** The backend's answer to a user-details request: everything it holds on the signed-in user. */
public class UserDetailsResponse {

    @SerializedName("data")
    @Expose
    private Data data;

    public Data getData() {
        return data;
    }

    /** The payload of the answer. */
    public static class Data {

        @SerializedName("responseData")
        @Expose
        private AllUserData responseData;

        public AllUserData getResponseData() {
            return responseData;
        }
    }
}

package co.valmera.app.data.model.login_signup_otp;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import co.valmera.app.data.model.common.deeplink.DeeplinkModel;

/** Where the organisation's help and support is: the screen its deeplink opens. */
public class HelpAndSupport {

    @SerializedName("deeplink")
    @Expose
    private DeeplinkModel deeplink;

    public DeeplinkModel getDeeplink() {
        return deeplink;
    }
}

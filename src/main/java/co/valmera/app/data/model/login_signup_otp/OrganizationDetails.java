package co.valmera.app.data.model.login_signup_otp;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** The organisation (the institute) that the user belongs to, with its feature flags. */
public class OrganizationDetails {

    @SerializedName("isNotificationPanel")
    @Expose
    private int isNotificationPanel;

    @SerializedName("isVoiceNotes")
    @Expose
    private int isVoiceNotes;

    public int getIsNotificationPanel() {
        return isNotificationPanel;
    }

    public int getIsVoiceNotes() {
        return isVoiceNotes;
    }
}

package co.valmera.app.data.model.payments.settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** The backend's fee settings of a tutor (or of the org). */
public class FeeSettingsModel {

    @SerializedName("feeSettings")
    @Expose
    private FeeSettings feeSettings;

    public FeeSettings getFeeSettings() {
        return feeSettings;
    }
}

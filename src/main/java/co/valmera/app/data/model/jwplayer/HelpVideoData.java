package co.valmera.app.data.model.jwplayer;

import co.valmera.app.data.model.common.deeplink.DeeplinkModel;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** A help video that the org offers on a screen: its type (the screen), its button's text and the link that plays it. */
public class HelpVideoData {

    @SerializedName("type")
    @Expose
    private String type;

    @SerializedName("buttonText")
    @Expose
    private String buttonText;

    @SerializedName("deeplink")
    @Expose
    private DeeplinkModel deeplink;

    public String getType() {
        return type;
    }

    public String getButtonText() {
        return buttonText;
    }

    /** The screen that plays the video. */
    public DeeplinkModel getDeeplink() {
        return deeplink;
    }
}

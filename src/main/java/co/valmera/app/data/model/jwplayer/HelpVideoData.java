package co.valmera.app.data.model.jwplayer;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** A help video that the org offers on a screen: its type (the screen) and its button's text. */
public class HelpVideoData {

    @SerializedName("type")
    @Expose
    private String type;

    @SerializedName("buttonText")
    @Expose
    private String buttonText;

    public String getType() {
        return type;
    }

    public String getButtonText() {
        return buttonText;
    }
}

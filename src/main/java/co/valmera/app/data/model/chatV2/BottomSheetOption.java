package co.valmera.app.data.model.chatV2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import co.valmera.app.data.model.common.deeplink.DeeplinkModel;

/** An option of the chat list's "+" sheet: its text, its icon's URL and where it leads. */
public class BottomSheetOption {

    @SerializedName("text")
    @Expose
    private String text;

    @SerializedName("icon")
    @Expose
    private String icon;

    @SerializedName("deeplink")
    @Expose
    private DeeplinkModel deeplink;

    public String getText() {
        return text;
    }

    public String getIcon() {
        return icon;
    }

    public DeeplinkModel getDeeplink() {
        return deeplink;
    }
}

package co.valmera.app.data.model.chatV2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** The report meta endpoint's answer: the report's reasons under "data". */
public class ReportConversationModel {
    @Expose @SerializedName("data") private ReportChatModel data;

    public ReportChatModel getData() {
        return data;
    }
}

package co.valmera.app.data.model.chatV2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** The body of a report: the conversation, the message reported (or none) and the reason picked. */
public class ReportAbusiveChat {
    @Expose @SerializedName("conversationId") private String conversationId;
    @Expose @SerializedName("messageId") private String messageId;
    @Expose @SerializedName("reasonId") private int reasonId;
    @Expose @SerializedName("reason") private String reason;

    public ReportAbusiveChat(String conversationId, String messageId, int reasonId, String reason) {
        this.conversationId = conversationId;
        this.messageId = messageId;
        this.reasonId = reasonId;
        this.reason = reason;
    }
}

package co.valmera.app.data.model.chatV2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** The answer of the one-conversation endpoint: the conversation under "data". */
public class ConversationDetailsModel {

    @Expose @SerializedName("data") private Conversation data;

    public Conversation getData() {
        return data;
    }
}

/*
 * Holds the pinned message's id and text as Gson fills them. Because it is Serializable, it can be
 * put into a Bundle whole.
 */
package co.valmera.app.data.model.chatV2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** The message pinned at the top of a conversation. */
public class PinnedMessageDetails implements java.io.Serializable {
    @Expose @SerializedName("messageId") private String messageId;
    @Expose @SerializedName("messageText") private String messageText;

    public String getMessageId() {
        return messageId;
    }

    public String getMessageText() {
        return messageText;
    }
}

/*
 * Gson fills this from the reply: the outer "data" object becomes MessagesData, which holds the
 * conversation and its message list. Both getters return the stored fields as they are, so either
 * can be null when its key is absent.
 */
package co.valmera.app.data.model.chatV2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/** A page of a conversation's messages (newest first) with the conversation, under "data". */
public class ConversationMessagesResponse {
    @Expose @SerializedName("data") private MessagesData data;

    public MessagesData getData() {
        return data;
    }

    public static class MessagesData {
        @Expose @SerializedName("conversation") private Conversation conversation;
        @Expose @SerializedName("messages") private ArrayList<MessageV2> messages;

        public Conversation getConversation() {
            return conversation;
        }

        public ArrayList<MessageV2> getMessages() {
            return messages;
        }
    }
}

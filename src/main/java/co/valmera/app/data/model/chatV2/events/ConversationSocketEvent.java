package co.valmera.app.data.model.chatV2.events;

import co.valmera.app.data.model.chatV2.Conversation;

/**
 * A change to a conversation sent on the socket: its type ("add", "permissions" or "delete"), the
 * conversation (for add and permissions) and its id.
 */
public class ConversationSocketEvent extends BaseSocketEvent {

    private final String type;
    private final Conversation conversation;
    private final String conversationId;

    public ConversationSocketEvent(String type, Conversation conversation, String conversationId) {
        this.type = type;
        this.conversation = conversation;
        this.conversationId = conversationId;
    }

    public String getType() {
        return type;
    }

    public Conversation getConversation() {
        return conversation;
    }

    public String getConversationId() {
        return conversationId;
    }
}

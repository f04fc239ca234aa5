package ui;

import co.valmera.app.data.model.chatV2.events.BaseSocketEvent;

/** A group that this user created is ready: the chat list opens its conversation. */
public class GroupCreatedSocketEvent extends BaseSocketEvent {

    private final String conversationId;

    public GroupCreatedSocketEvent(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getConversationId() {
        return conversationId;
    }
}

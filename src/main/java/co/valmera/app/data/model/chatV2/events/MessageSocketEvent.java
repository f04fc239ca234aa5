/*
 * Each field is final and set once in the constructor, so the event cannot change after it is
 * built. It goes through SocketEventRxBus typed as BaseSocketEvent, so a subscriber must cast it
 * before reading these fields.
 */
package co.valmera.app.data.model.chatV2.events;

/** A new message in a conversation, sent on the socket: its id, text, sender and time. */
public class MessageSocketEvent extends BaseSocketEvent {

    private final String conversationId;
    private final String messageId;
    private final String message;
    private final int createdBy;
    /**
     * A long whose unit these classes do not state.
     */
    private final long createdAt;

    public MessageSocketEvent(String conversationId, String messageId, String message, int createdBy, long createdAt) {
        this.conversationId = conversationId;
        this.messageId = messageId;
        this.message = message;
        this.createdBy = createdBy;
        this.createdAt = createdAt;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getMessage() {
        return message;
    }

    public int getCreatedBy() {
        return createdBy;
    }

    public long getCreatedAt() {
        return createdAt;
    }
}

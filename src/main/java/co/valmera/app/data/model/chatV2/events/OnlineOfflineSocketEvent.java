package co.valmera.app.data.model.chatV2.events;

/** Tells that the other side of a conversation came online (1) or went offline (0). */
public class OnlineOfflineSocketEvent extends BaseSocketEvent {

    private final String conversationId;
    private final int isOnline;

    public OnlineOfflineSocketEvent(String conversationId, int isOnline) {
        this.conversationId = conversationId;
        this.isOnline = isOnline;
    }

    public String getConversationId() {
        return conversationId;
    }

    public int isOnline() {
        return isOnline;
    }
}

package co.valmera.app.data.model.chatV2.events;

/** Someone is typing in a conversation: the conversation and the typist's name. */
public class TypingSocketEvent extends BaseSocketEvent {

    private final String conversationId;
    private final String name;

    public TypingSocketEvent(String conversationId, String name) {
        this.conversationId = conversationId;
        this.name = name;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getName() {
        return name;
    }
}

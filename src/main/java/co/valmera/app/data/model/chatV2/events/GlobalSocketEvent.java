package co.valmera.app.data.model.chatV2.events;

/**
 * A socket event meant for the whole app rather than one conversation: its context (e.g. "chat")
 * and type (e.g. "message").
 */
public class GlobalSocketEvent extends BaseSocketEvent {

    private final String context;
    private final String type;

    public GlobalSocketEvent(String context, String type) {
        this.context = context;
        this.type = type;
    }

    public String getContext() {
        return context;
    }

    public String getType() {
        return type;
    }
}

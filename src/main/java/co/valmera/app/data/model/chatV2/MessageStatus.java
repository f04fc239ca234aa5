package co.valmera.app.data.model.chatV2;

/** Where a chat message is on its way: not sent yet, sent to the server, delivered, read. */
public enum MessageStatus {
    NOT_SENT(0),
    SENT(1),
    DELIVERED(2),
    READ(3);

    private final int status;

    MessageStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    /** The status with that value; NOT_SENT for an unknown one. */
    public static MessageStatus of(int status) {
        for (MessageStatus value : values()) {
            if (value.status == status) return value;
        }
        return NOT_SENT;
    }
}

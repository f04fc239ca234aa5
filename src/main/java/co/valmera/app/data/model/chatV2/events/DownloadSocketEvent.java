package co.valmera.app.data.model.chatV2.events;

/** A download's status changed: the item's id and its new status. */
public class DownloadSocketEvent extends BaseSocketEvent {

    private final String id;
    private final int status;

    public DownloadSocketEvent(String id, int status) {
        this.id = id;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }
}

package ui;

/** Sent when a student's active state in a batch changed; isActive tells which list changed. */
public class ActiveStatusChangedEvent {

    private final boolean isActive;

    public ActiveStatusChangedEvent(boolean isActive) {
        this.isActive = isActive;
    }

    public boolean isActive() {
        return isActive;
    }
}

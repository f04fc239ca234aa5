package ui;

/** Sent when a screen closes (its class name), for the screens that wait for it. */
public class ScreenClosedEvent {
    private final String screenName;

    public ScreenClosedEvent(String screenName) {
        this.screenName = screenName;
    }

    public String getScreenName() {
        return screenName;
    }
}

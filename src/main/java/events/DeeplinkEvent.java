package events;

import co.valmera.app.data.model.common.deeplink.DeeplinkModel;

/** Sent on the application's secondary bus to report a deeplink the user opened. */
public class DeeplinkEvent {

    private final DeeplinkModel deeplink;

    public DeeplinkEvent(DeeplinkModel deeplink) {
        this.deeplink = deeplink;
    }

    public DeeplinkModel getDeeplink() {
        return deeplink;
    }
}

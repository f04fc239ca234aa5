package dynamicscreen;

import co.valmera.app.data.model.common.deeplink.DeeplinkModel;

/**
 * The dynamic screen that is open, if any, with the deeplink it was opened with. A dynamic screen
 * sets itself here while it is shown and clears it when it closes.
 */
public class OpenDynamicScreen {

    private static OpenDynamicScreen instance;

    private final DeeplinkModel deeplinkModel;

    public OpenDynamicScreen(DeeplinkModel deeplinkModel) {
        this.deeplinkModel = deeplinkModel;
    }

    /** The open dynamic screen, or null when none is open. */
    public static OpenDynamicScreen getInstance() {
        return instance;
    }

    public static void setInstance(OpenDynamicScreen factory) {
        instance = factory;
    }

    public DeeplinkModel getDeeplinkModel() {
        return deeplinkModel;
    }
}

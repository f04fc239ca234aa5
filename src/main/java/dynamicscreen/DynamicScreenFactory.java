package dynamicscreen;

import co.valmera.app.data.model.common.deeplink.DeeplinkModel;

/**
 * The dynamic screen that is open, if any, with the deeplink it was opened with. A dynamic screen
 * sets itself here while it is shown and clears it when it closes.
 */
public class DynamicScreenFactory {

    private static DynamicScreenFactory instance;

    private final DeeplinkModel deeplinkModel;

    public DynamicScreenFactory(DeeplinkModel deeplinkModel) {
        this.deeplinkModel = deeplinkModel;
    }

    /** The open dynamic screen, or null when none is open. */
    public static DynamicScreenFactory getInstance() {
        return instance;
    }

    public static void setInstance(DynamicScreenFactory factory) {
        instance = factory;
    }

    public DeeplinkModel getDeeplinkModel() {
        return deeplinkModel;
    }
}

package co.valmera.app.ui.common.appSharability.data;

/** What the share dialog reports with its events: the feature shared and the screen it came from. */
public class AnalyticsEventData {

    private final String featureName;
    private final String screenName;

    public AnalyticsEventData(String featureName, String screenName) {
        this.featureName = featureName;
        this.screenName = screenName;
    }

    public String getFeatureName() {
        return featureName;
    }

    public String getScreenName() {
        return screenName;
    }
}

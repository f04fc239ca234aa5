package co.valmera.app.ui.common.appSharability.data;

import com.google.gson.annotations.SerializedName;

/**
 * An achievement the user may share (for example a number of students reached): the feature it
 * belongs to, the dialog's title, the message shared, and the number achieved.
 */
public class AppSharingData implements java.io.Serializable {

    @SerializedName("featureName")
    private String featureName;

    @SerializedName("title")
    private String title;

    @SerializedName("shareMessage")
    private String shareMessage;

    @SerializedName("templateData")
    private TemplateData templateData;

    private transient AnalyticsEventData analyticsData;

    public String getFeatureName() {
        return featureName;
    }

    public String getTitle() {
        return title;
    }

    public String getShareMessage() {
        return shareMessage;
    }

    public TemplateData getTemplateData() {
        return templateData;
    }

    public AnalyticsEventData getAnalyticsData() {
        return analyticsData;
    }

    public void setAnalyticsData(AnalyticsEventData analyticsData) {
        this.analyticsData = analyticsData;
    }

    /** The figures of the achievement. */
    public static class TemplateData {

        @SerializedName("achievedNumber")
        private String achievedNumber;

        public String getAchievedNumber() {
            return achievedNumber;
        }
    }
}

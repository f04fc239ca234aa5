package co.valmera.app.data.model.base;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** The backend's answer to the app's version check: whether and how this version must update. */
public class ForceUpdateModel {

    @SerializedName("forceUpdate")
    @Expose
    private ForceUpdate forceUpdate;

    public ForceUpdate getForceUpdate() {
        return forceUpdate;
    }

    /** The update the org asks for: the version to reach, and the dialog to show for it. */
    public static class ForceUpdate {

        @SerializedName("toUpdate")
        @Expose
        private int toUpdate;

        @SerializedName("isForceUpdate")
        @Expose
        private boolean isForceUpdate;

        @SerializedName("isEnableInAppUpdate")
        @Expose
        private boolean isEnableInAppUpdate;

        @SerializedName("versionName")
        @Expose
        private String versionName;

        @SerializedName("title")
        @Expose
        private String title;

        @SerializedName("message")
        @Expose
        private String message;

        public int getToUpdate() {
            return toUpdate;
        }

        public boolean isForceUpdate() {
            return isForceUpdate;
        }

        public boolean isEnableInAppUpdate() {
            return isEnableInAppUpdate;
        }

        public String getVersionName() {
            return versionName;
        }

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }
    }
}

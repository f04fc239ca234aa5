package co.valmera.app.data.model.base;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/** The app packages that the org blocks while its content plays (screen recorders and the like). */
public class BlockedPackagesResponse {

    @SerializedName("data")
    @Expose
    private Data data;

    public Data getData() {
        return data;
    }

    /** The payload of the answer; a missing list is empty. */
    public static class Data {

        @SerializedName("blockedPackages")
        @Expose
        private ArrayList<String> blockedPackages = new ArrayList<>();

        @SerializedName("cmsBlockedPackages")
        @Expose
        private ArrayList<String> cmsBlockedPackages = new ArrayList<>();

        public ArrayList<String> getBlockedPackages() {
            return blockedPackages != null ? blockedPackages : new ArrayList<>();
        }

        public ArrayList<String> getCmsBlockedPackages() {
            return cmsBlockedPackages != null ? cmsBlockedPackages : new ArrayList<>();
        }
    }
}

/*
 * Maps a response whose "data" object carries a batchData string and an enquiryActivities array
 * into a nested EnquiryActivityModel. The nested class is inner and non-static, so each instance
 * is tied to an outer response object.
 */
package co.valmera.app.data.model.enquiry;

import co.valmera.app.data.model.base.BaseResponseModel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class EnquiryListActivityModel extends BaseResponseModel {
    @Expose
    @SerializedName("data")
    private EnquiryActivityModel enquiryActivityModel;

    /**
     * Null if the JSON has no "data" key; the outer class creates no default.
     */
    public EnquiryActivityModel getEnquiryActivityModel() {
        return enquiryActivityModel;
    }

    public class EnquiryActivityModel {
        @Expose
        @SerializedName("batchData")
        public String batchData;

        @Expose
        @SerializedName("enquiryActivities")
        public ArrayList<EnquiryActivity> enquiryActivities;

        public String getBatchData() {
            return batchData;
        }

        public ArrayList<EnquiryActivity> getEnquiryActivities() {
            return enquiryActivities;
        }
    }
}

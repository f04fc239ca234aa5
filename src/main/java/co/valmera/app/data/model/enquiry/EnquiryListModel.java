/*
 * Maps a paged enquiry response in which "data" holds a totalCount and an enquiries array.
 */
package co.valmera.app.data.model.enquiry;

import co.valmera.app.data.model.base.BaseResponseModel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class EnquiryListModel extends BaseResponseModel {
    @Expose
    @SerializedName("data")
    private EnquiryModel enquiryModel;

    /**
     * Gson uses this no-argument constructor, so when the JSON has no "data" key the model made
     * here stays and callers get an object instead of null.
     */
    public EnquiryListModel() {
        enquiryModel = new EnquiryModel();
    }

    public EnquiryModel getEnquiryModel() {
        return enquiryModel;
    }

    public class EnquiryModel {
        @Expose
        @SerializedName("totalCount")
        private int totalCount;

        @Expose
        @SerializedName("enquiries")
        public ArrayList<Enquiry> enquiries;

        public EnquiryModel() {
            enquiries = new ArrayList<>();
        }

        public ArrayList<Enquiry> getEnquiries() {
            return enquiries;
        }

        /**
         * Read from the JSON, not counted from enquiries; stays 0 when the key is absent.
         */
        public int getTotalCount() {
            return totalCount;
        }
    }
}

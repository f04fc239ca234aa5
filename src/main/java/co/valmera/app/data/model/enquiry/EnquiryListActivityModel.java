package co.valmera.app.data.model.enquiry;

import co.valmera.app.data.model.base.BaseResponseModel;

import hs.ApiField;
import hs.ApiKey;

import java.util.ArrayList;

/**
 * Response wrapper whose "data" object holds batch data and the activity list.
 */
public class EnquiryListActivityModel extends BaseResponseModel {
    @ApiField
    @ApiKey("data")
    private EnquiryActivityModel enquiryActivityModel;

    public EnquiryActivityModel getEnquiryActivityModel() {
        return enquiryActivityModel;
    }

    /**
     * Inner class that is not static, so each instance is tied to an enclosing response object.
     */
    public class EnquiryActivityModel {
        @ApiField
        @ApiKey("batchData")
        public String batchData;

        /**
         * Stays null when the response leaves this out; nothing here sets a default.
         */
        @ApiField
        @ApiKey("enquiryActivities")
        public ArrayList<EnquiryActivity> enquiryActivities;

        public String getBatchData() {
            return batchData;
        }

        public ArrayList<EnquiryActivity> getEnquiryActivities() {
            return enquiryActivities;
        }
    }
}

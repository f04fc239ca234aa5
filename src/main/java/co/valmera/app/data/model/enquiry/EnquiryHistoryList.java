/*
 * Wraps a response whose "data" key holds an array of enquiry history entries, on top of whatever
 * BaseResponseModel carries.
 */
package co.valmera.app.data.model.enquiry;

import co.valmera.app.data.model.base.BaseResponseModel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class EnquiryHistoryList extends BaseResponseModel {
    @Expose
    @SerializedName("data")
    private ArrayList<EnquiryHistory> enquiryHistoryList;

    /**
     * Null when the JSON lacks "data", since nothing initializes the field.
     */
    public ArrayList<EnquiryHistory> getEnquiryHistoryList() {
        return enquiryHistoryList;
    }

    public EnquiryHistoryList setEnquiryHistoryList(ArrayList<EnquiryHistory> enquiryHistoryList) {
        this.enquiryHistoryList = enquiryHistoryList;
        return this;
    }


}

package co.valmera.app.data.model.payments.feerecord;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** The backend's answer with one fee record. */
public class FeeRecordResponse {

    @SerializedName("data")
    @Expose
    private FeeRecord feeRecord;

    public FeeRecord getFeeRecord() {
        return feeRecord;
    }
}

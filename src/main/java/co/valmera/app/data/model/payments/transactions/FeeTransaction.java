/*
 * Holds one instalment as Gson reads it, and moves it between Android components as a JSON string.
 * writeToParcel serializes the whole object and CREATOR parses it back, so every field, the nested
 * student included, survives the trip only as far as Gson can write and read it. Apart from the
 * two send flags, fields are read-only once parsed.
 */
package co.valmera.app.data.model.payments.transactions;

import android.os.Parcel;
import android.os.Parcelable;

import co.valmera.app.data.model.base.UserBaseModel;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One instalment of a student's fee record as the backend lists it (due, upcoming or paid), with
 * what a recorded payment adds: mode, receipt date, remarks and receipt. Parcelled as its JSON.
 */
public class FeeTransaction implements Parcelable {

    @SerializedName("id") @Expose private int id;
    @SerializedName("userFeeId") @Expose private int userFeeId;
    @SerializedName("transactionName") @Expose private String transactionName;
    @SerializedName("instalmentNumber") @Expose private int instalmentNumber;
    @SerializedName("discountedAmount") @Expose private double discountedAmount;
    @SerializedName("taxType") @Expose private int taxType;
    @SerializedName("taxValue") @Expose private float taxValue;
    @SerializedName("dueDate") @Expose private String dueDate;
    @SerializedName("receiptDate") @Expose private String receiptDate;
    /**
     * Kept as an int, not a boolean, so a missing key reads as 0 and callers compare numbers.
     */
    @SerializedName("isPaid") @Expose private int isPaid;
    /**
     * Starts at 1, so an instalment whose JSON lacks this key counts as active. Gson builds the
     * object through the no-argument constructor, which keeps that start value.
     */
    @SerializedName("isActive") @Expose private int isActive = 1;
    @SerializedName("ezEMIActive") @Expose private int ezEMIActive;
    @SerializedName("paymentMode") @Expose private String paymentMode;
    @SerializedName("remarks") @Expose private String remarks;
    @SerializedName("receiptUrl") @Expose private String receiptUrl;
    @SerializedName("student") @Expose private UserBaseModel student;
    /**
     * These two flags are the only fields with setters, so they are the only state a caller can
     * change after parsing. Both are written into the parcel's JSON with the rest.
     */
    @SerializedName("sendSMS") @Expose private boolean sendSMS;
    @SerializedName("sendInvoice") @Expose private boolean sendInvoice;

    public FeeTransaction() {
    }

    public int getId() { return id; }
    public int getUserFeeId() { return userFeeId; }
    public String getTransactionName() { return transactionName; }
    public int getInstalmentNumber() { return instalmentNumber; }
    public double getDiscountedAmount() { return discountedAmount; }
    public int getTaxType() { return taxType; }
    public float getTaxValue() { return taxValue; }
    public String getDueDate() { return dueDate; }
    public String getReceiptDate() { return receiptDate; }
    public int getIsPaid() { return isPaid; }
    public int getIsActive() { return isActive; }
    public int getEzEMIActive() { return ezEMIActive; }
    public String getPaymentMode() { return paymentMode; }
    public String getRemarks() { return remarks; }
    public String getReceiptUrl() { return receiptUrl; }
    public UserBaseModel getStudent() { return student; }
    public boolean isSendSMS() { return sendSMS; }
    public boolean isSendInvoice() { return sendInvoice; }

    public void setSendSMS(boolean sendSMS) { this.sendSMS = sendSMS; }
    public void setSendInvoice(boolean sendInvoice) { this.sendInvoice = sendInvoice; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Plain Gson ignores @Expose, so every non-transient field is written. Null fields are
        // left out, and because none of them has a start value they read back as null.
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<FeeTransaction> CREATOR = new Creator<FeeTransaction>() {
        @Override
        public FeeTransaction createFromParcel(Parcel in) {
            // Parsing builds a new object through the no-argument constructor, then overwrites
            // each field the string contains.
            return new Gson().fromJson(in.readString(), FeeTransaction.class);
        }

        @Override
        public FeeTransaction[] newArray(int size) {
            return new FeeTransaction[size];
        }
    };
}

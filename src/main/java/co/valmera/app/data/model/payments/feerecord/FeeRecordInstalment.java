/*
 * Models one instalment of a FeeRecord for JSON and Parcel transfer. Gson binds each field by its
 * @SerializedName key, and parcelling writes the Gson JSON of the whole instalment as one string
 * and parses it back on reading. Because that JSON is built by a default Gson through the no-arg
 * constructor, the field initializers decide the value of any key that is missing from parsed
 * input.
 */
package co.valmera.app.data.model.payments.feerecord;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** One instalment of a fee record: amount after discount, due date, state and, once paid, receipt. */
public class FeeRecordInstalment implements Parcelable {

    /**
     * -1 until the JSON or the backend gives a real id, which tells an unsaved instalment apart
     * from id 0.
     */
    @SerializedName("id") @Expose private int id = -1;
    @SerializedName("discountedAmount") @Expose private double discountedAmount;
    @SerializedName("dueDate") @Expose private String dueDate;
    @SerializedName("receiptDate") @Expose private String receiptDate;
    @SerializedName("isPaid") @Expose private int isPaid;
    /**
     * Defaults to 1, so a new instalment, or JSON without isActive, counts as active; only an
     * explicit 0 switches it off, for example through setIsActive(0).
     */
    @SerializedName("isActive") @Expose private int isActive = 1;
    @SerializedName("ezEMIActive") @Expose private int ezEMIActive;
    /**
     * A float, while the amounts are double, so tax values carry less precision than
     * discountedAmount.
     */
    @SerializedName("taxValue") @Expose private float taxValue;
    @SerializedName("remarks") @Expose private String remarks;
    /**
     * A primitive boolean, so a missing key reads as false and the amount is not excluded from the
     * discount.
     */
    @SerializedName("excludeDiscount") @Expose private boolean excludeDiscount;

    public FeeRecordInstalment() {
    }

    public int getId() { return id; }
    public double getDiscountedAmount() { return discountedAmount; }
    public void setDiscountedAmount(double discountedAmount) { this.discountedAmount = discountedAmount; }
    public String getDueDate() { return dueDate; }
    public void setDueDate(String dueDate) { this.dueDate = dueDate; }
    public String getReceiptDate() { return receiptDate; }
    public int getIsPaid() { return isPaid; }
    public int getIsActive() { return isActive; }
    public void setIsActive(int isActive) { this.isActive = isActive; }
    public int getEzEMIActive() { return ezEMIActive; }
    public void setEzEMIActive(int ezEMIActive) { this.ezEMIActive = ezEMIActive; }
    public float getTaxValue() { return taxValue; }
    public String getRemarks() { return remarks; }
    public void setRemarks(String remarks) { this.remarks = remarks; }
    public boolean isExcludeDiscount() { return excludeDiscount; }
    public void setExcludeDiscount(boolean excludeDiscount) { this.excludeDiscount = excludeDiscount; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcels the instalment as its own Gson JSON string. A FeeRecord, by contrast, nests its
        // instalments inside its own JSON and never calls this method for them.
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<FeeRecordInstalment> CREATOR = new Creator<FeeRecordInstalment>() {
        @Override
        public FeeRecordInstalment createFromParcel(Parcel in) {
            // Parses the string back through the no-arg constructor. Null strings that were
            // dropped on writing read back as null, and the written primitives, including
            // isActive, overwrite their defaults.
            return new Gson().fromJson(in.readString(), FeeRecordInstalment.class);
        }

        @Override
        public FeeRecordInstalment[] newArray(int size) {
            return new FeeRecordInstalment[size];
        }
    };
}

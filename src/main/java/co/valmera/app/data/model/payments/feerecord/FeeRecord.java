/*
 * Models a student's fee record and its list of FeeRecordInstalment items for both JSON and Parcel
 * transfer. Gson binds each field by its @SerializedName key, and the same object is parcelled by
 * writing its whole Gson JSON as one string. Reading from a Parcel parses that string back into a
 * new FeeRecord, so whatever Gson writes is exactly what survives. The local* fields describe the
 * student selection and are serialized with the rest.
 */
package co.valmera.app.data.model.payments.feerecord;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import co.valmera.app.data.model.base.StudentBaseModel;

/**
 * A student's fee record: its name, tax, discount, date of joining and instalments. A record with
 * only its id set stands for the stored record of that id. Parcelled as its JSON.
 */
public class FeeRecord implements Parcelable {

    /**
     * Starts at -1 instead of Java's 0. Gson builds the object through the no-arg constructor, so
     * a JSON without id also leaves -1.
     */
    @SerializedName("id") @Expose private int id = -1;
    @SerializedName("userId") @Expose private int userId = -1;
    @SerializedName("name") @Expose private String name;
    @SerializedName("taxType") @Expose private int taxType;
    @SerializedName("discount") @Expose private int discount;
    @SerializedName("discountedAmount") @Expose private double discountedAmount;
    @SerializedName("dateOfJoining") @Expose private String dateOfJoining;
    @SerializedName("ezEMIActive") @Expose private int ezEMIActive;
    @SerializedName("instalments") @Expose private ArrayList<FeeRecordInstalment> instalments;
    @SerializedName("structureId") @Expose private int structureId;
    /**
     * Defaults to -1 like id and userId, so an unset GST type differs from a real value of 0.
     */
    @SerializedName("gstType") @Expose private int gstType = -1;
    @SerializedName("numberOfInstalments") @Expose private int numberOfInstalments;
    @SerializedName("handlingFeePayerType") @Expose private int handlingFeePayerType;
    /** A new record's students, as the student list picked them (sent with the record). */
    @SerializedName("localSelectedStudents") @Expose private ArrayList<StudentBaseModel> localSelectedStudents;
    /**
     * Students taken out of the selection, sent beside localSelectedStudents so a selection can be
     * described as everything in a list minus these.
     */
    @SerializedName("localDeselectedStudents") @Expose private ArrayList<StudentBaseModel> localDeselectedStudents;
    /**
     * An int switch for whether the whole list was picked, with 0 when it was not set.
     */
    @SerializedName("localIsAllSelected") @Expose private int localIsAllSelected;
    @SerializedName("localFilterString") @Expose private String localFilterString;

    /**
     * An empty no-arg constructor. Gson uses it, which makes the -1 initializers on id, userId and
     * gstType apply to parsed records.
     */
    public FeeRecord() {
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public int getUserId() { return userId; }
    public String getName() { return name; }
    public int getTaxType() { return taxType; }
    public int getDiscount() { return discount; }
    public double getDiscountedAmount() { return discountedAmount; }
    public void setDiscountedAmount(double discountedAmount) { this.discountedAmount = discountedAmount; }
    public String getDateOfJoining() { return dateOfJoining; }
    public int getEzEMIActive() { return ezEMIActive; }
    public ArrayList<FeeRecordInstalment> getInstalments() { return instalments; }
    public void setName(String name) { this.name = name; }
    public void setTaxType(int taxType) { this.taxType = taxType; }
    public void setDiscount(int discount) { this.discount = discount; }
    public void setDateOfJoining(String dateOfJoining) { this.dateOfJoining = dateOfJoining; }
    public void setEzEMIActive(int ezEMIActive) { this.ezEMIActive = ezEMIActive; }
    public void setStructureId(int structureId) { this.structureId = structureId; }
    public void setGstType(int gstType) { this.gstType = gstType; }
    public void setNumberOfInstalments(int numberOfInstalments) { this.numberOfInstalments = numberOfInstalments; }
    public void setHandlingFeePayerType(int handlingFeePayerType) { this.handlingFeePayerType = handlingFeePayerType; }
    public void setLocalSelectedStudents(ArrayList<StudentBaseModel> students) { this.localSelectedStudents = students; }
    public void setLocalDeselectedStudents(ArrayList<StudentBaseModel> students) { this.localDeselectedStudents = students; }
    public void setLocalIsAllSelected(int isAllSelected) { this.localIsAllSelected = isAllSelected; }
    public void setLocalFilterString(String filterString) { this.localFilterString = filterString; }
    /**
     * Stores the list passed in, with no copy, so later changes to it reach this record and its
     * next serialization.
     */
    public void setInstalments(ArrayList<FeeRecordInstalment> instalments) { this.instalments = instalments; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the whole record as one JSON string from a default Gson, which includes every
        // non-transient field whether or not it has @Expose. The default Gson also drops null
        // fields. Instalments go in as nested JSON, not through their own writeToParcel. For
        // example, a record with id 5 and a null name is written with "id":5 and "userId":-1 and
        // has no "name" key.
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<FeeRecord> CREATOR = new Creator<FeeRecord>() {
        @Override
        public FeeRecord createFromParcel(Parcel in) {
            // Parses the string written above. Keys that were dropped for being null leave the
            // field null again, and int fields come back with their written values, so the round
            // trip keeps each value.
            return new Gson().fromJson(in.readString(), FeeRecord.class);
        }

        @Override
        public FeeRecord[] newArray(int size) {
            return new FeeRecord[size];
        }
    };
}

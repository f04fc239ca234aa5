/*
 * Holds one activity entry that is linked to an enquiry by enquiryId. Gson fills it, and it passes
 * between components as a Parcel, where Enquiry writes and reads a list of these through CREATOR.
 * Two fields take JSON keys with other names: "time" fills endTime, and the int key "createdBy"
 * fills createdByTutorId.
 */
package co.valmera.app.data.model.enquiry;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EnquiryActivity implements Parcelable {

    @Expose
    @SerializedName("id")
    private int id;

    @Expose
    @SerializedName("type")
    private String type;

    @Expose
    @SerializedName("status")
    private String status;

    @Expose
    @SerializedName("time")
    private String endTime;

    @Expose
    @SerializedName("enquiryId")
    private int enquiryId;

    @Expose
    @SerializedName("createdBy")
    private int createdByTutorId;

    @Expose
    @SerializedName("createdAt")
    private String createdAt;

    @Expose
    @SerializedName("batchData")
    private String batchData;

    /**
     * Leaves every int at 0 and every string null until setters or Gson fill them.
     */
    public EnquiryActivity() {
    }

    /**
     * batchData has a getter but no setter, so only Gson or the Parcel constructor sets it.
     */
    public String getBatchData() {
        return batchData;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public int getCreatedByTutorId() {
        return createdByTutorId;
    }

    public String getEndTime() {
        return endTime;
    }

    public int getEnquiryId() {
        return enquiryId;
    }

    public int getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setCreatedByTutorId(int createdByTutorId) {
        this.createdByTutorId = createdByTutorId;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setEnquiryId(int enquiryId) {
        this.enquiryId = enquiryId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Reads ints at the id, enquiryId and createdByTutorId positions and strings elsewhere, in the
     * same order as writeToParcel. Enquiry's createTypedArrayList calls this once per element, so
     * a mismatch here also misaligns every later element in that list.
     */
    public EnquiryActivity(Parcel in) {
        id = in.readInt();
        type = in.readString();
        status = in.readString();
        endTime = in.readString();
        enquiryId = in.readInt();
        createdByTutorId = in.readInt();
        createdAt = in.readString();
        batchData = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(type);
        dest.writeString(status);
        dest.writeString(endTime);
        dest.writeInt(enquiryId);
        dest.writeInt(createdByTutorId);
        dest.writeString(createdAt);
        dest.writeString(batchData);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EnquiryActivity> CREATOR = new Creator<EnquiryActivity>() {
        @Override
        public EnquiryActivity createFromParcel(Parcel in) {
            return new EnquiryActivity(in);
        }

        @Override
        public EnquiryActivity[] newArray(int size) {
            return new EnquiryActivity[size];
        }
    };
}

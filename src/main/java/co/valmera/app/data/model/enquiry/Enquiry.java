/*
 * Represents an enquiry record that Gson parses from JSON and that passes between Android
 * components as a Parcel. Several fields take JSON keys with other names: "followUpType",
 * "followUpAt" and "followUpStatus" fill the recentFollowUp fields. selected, sendSms and
 * enquiryActivities carry no Gson annotations, yet all three are written to and read from the
 * Parcel. writeToParcel and the Parcel constructor must list every field in the same order and
 * with the same types.
 */
package co.valmera.app.data.model.enquiry;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Enquiry implements Parcelable {

    @Expose
    @SerializedName("id")
    private int id;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("mobile")
    private String mobile;

    @Expose
    @SerializedName("subject")
    private String subject;

    @Expose
    @SerializedName("source")
    private String source;

    @Expose
    @SerializedName("notes")
    private String notes;

    @Expose
    @SerializedName("status")
    private String status;

    @Expose
    @SerializedName("followUpType")
    private String recentFollowUpType;

    @Expose
    @SerializedName("followUpAt")
    private String recentFollowUpTime;

    @Expose
    @SerializedName("followUpStatus")
    private String recentFollowUpStatus;

    @Expose
    @SerializedName("createdByName")
    private String createdByName;

    @Expose
    @SerializedName("createdAt")
    private String createdAt;

    @Expose
    @SerializedName("batchData")
    private String batchData;

    /**
     * Starts at -1. Gson uses the no-arg constructor when one exists, so a response without
     * "tutorId", like an object made with new Enquiry(), keeps -1 until a value is set.
     */
    @Expose
    @SerializedName("tutorId")
    private int tutorId = -1;

    @Expose
    @SerializedName("modifiedAt")
    private String modifiedAt;

    @Expose
    @SerializedName("enquiryDate")
    private String enquiryDate;

    @Expose
    @SerializedName("assignedLead")
    private String assignedLead;

    @Expose
    @SerializedName("assignedLeadName")
    private String assignedLeadName;

    /**
     * Has no Gson annotation and is set only through setSelected or from a Parcel, where it
     * travels as the byte 1 or 0.
     */
    private boolean selected;
    /**
     * A plain int with no Gson annotation that defaults to 0. It is parcelled right after
     * selected.
     */
    private int sendSms;

    /**
     * Null until setEnquiryActivities is called. Parcel's writeTypedList and createTypedArrayList
     * both accept a null list, so a null list is still null after a round trip.
     */
    private ArrayList<EnquiryActivity> enquiryActivities;

    public String getAssignedLead() {
        return assignedLead;
    }

    public String getAssignedLeadName() {
        return assignedLeadName;
    }

    public String getBatchData() {
        return batchData;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getCreatedByName() {
        return createdByName;
    }

    public ArrayList<EnquiryActivity> getEnquiryActivities() {
        return enquiryActivities;
    }

    public String getEnquiryDate() {
        return enquiryDate;
    }

    public int getId() {
        return id;
    }

    public String getMobile() {
        return mobile;
    }

    public String getModifiedAt() {
        return modifiedAt;
    }

    public String getName() {
        return name;
    }

    public String getNotes() {
        return notes;
    }

    public String getRecentFollowUpStatus() {
        return recentFollowUpStatus;
    }

    public String getRecentFollowUpTime() {
        return recentFollowUpTime;
    }

    public String getRecentFollowUpType() {
        return recentFollowUpType;
    }

    public int getSendSms() {
        return sendSms;
    }

    public String getSource() {
        return source;
    }

    public String getStatus() {
        return status;
    }

    public String getSubject() {
        return subject;
    }

    public int getTutorId() {
        return tutorId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setAssignedLead(String assignedLead) {
        this.assignedLead = assignedLead;
    }

    public void setAssignedLeadName(String assignedLeadName) {
        this.assignedLeadName = assignedLeadName;
    }

    public void setBatchData(String batchData) {
        this.batchData = batchData;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setCreatedByName(String createdByName) {
        this.createdByName = createdByName;
    }

    public void setEnquiryActivities(ArrayList<EnquiryActivity> enquiryActivities) {
        this.enquiryActivities = enquiryActivities;
    }

    public void setEnquiryDate(String enquiryDate) {
        this.enquiryDate = enquiryDate;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setModifiedAt(String modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setRecentFollowUpStatus(String recentFollowUpStatus) {
        this.recentFollowUpStatus = recentFollowUpStatus;
    }

    public void setRecentFollowUpTime(String recentFollowUpTime) {
        this.recentFollowUpTime = recentFollowUpTime;
    }

    public void setRecentFollowUpType(String recentFollowUpType) {
        this.recentFollowUpType = recentFollowUpType;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSendSms(int sendSms) {
        this.sendSms = sendSms;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setTutorId(int tutorId) {
        this.tutorId = tutorId;
    }

    /**
     * Reads in exactly the order that writeToParcel writes: ints at the id, tutorId and sendSms
     * positions, a byte for selected, and strings elsewhere. Adding, removing or moving a read on
     * only one side shifts every later value into the wrong field, or into the wrong type.
     */
    public Enquiry(Parcel in) {
        id = in.readInt();
        name = in.readString();
        mobile = in.readString();
        subject = in.readString();
        source = in.readString();
        notes = in.readString();
        status = in.readString();
        recentFollowUpType = in.readString();
        recentFollowUpTime = in.readString();
        recentFollowUpStatus = in.readString();
        createdByName = in.readString();
        createdAt = in.readString();
        batchData = in.readString();
        tutorId = in.readInt();
        modifiedAt = in.readString();
        enquiryDate = in.readString();
        assignedLead = in.readString();
        assignedLeadName = in.readString();
        // Any nonzero byte means selected, which matches the 1 or 0 that writeToParcel writes.
        selected = in.readByte() != 0;
        sendSms = in.readInt();

        // Rebuilds each activity through EnquiryActivity.CREATOR. This read must stay last,
        // because writeToParcel appends the list after every scalar field.
        enquiryActivities = in.createTypedArrayList(EnquiryActivity.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(mobile);
        dest.writeString(subject);
        dest.writeString(source);
        dest.writeString(notes);
        dest.writeString(status);
        dest.writeString(recentFollowUpType);
        dest.writeString(recentFollowUpTime);
        dest.writeString(recentFollowUpStatus);
        dest.writeString(createdByName);
        dest.writeString(createdAt);
        dest.writeString(batchData);
        dest.writeInt(tutorId);
        dest.writeString(modifiedAt);
        dest.writeString(enquiryDate);
        dest.writeString(assignedLead);
        dest.writeString(assignedLeadName);
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeInt(sendSms);

        // Writes a length and then the output of each EnquiryActivity's own writeToParcel, which
        // the Parcel constructor reads back with createTypedArrayList.
        dest.writeTypedList(enquiryActivities);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Enquiry> CREATOR = new Creator<Enquiry>() {
        @Override
        public Enquiry createFromParcel(Parcel in) {
            return new Enquiry(in);
        }

        @Override
        public Enquiry[] newArray(int size) {
            return new Enquiry[size];
        }
    };

    /**
     * Used for building an Enquiry in code, and by Gson. It runs the field initialisers, so
     * tutorId starts at -1 and every other field keeps its Java default.
     */
    public Enquiry() {

    }
}

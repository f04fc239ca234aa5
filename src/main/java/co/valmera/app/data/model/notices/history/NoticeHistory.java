/*
 * Holds one entry in a notice's history: description, creation time, author fields, status, an
 * editability flag and a list of Attachment objects. Gson fills it from JSON, and it is passed
 * between components as a Parcelable. writeToParcel and the Parcel constructor mirror each other
 * field for field. NoticeHistoryItem extends this class and appends its own byte after these
 * fields. If a field is added on only one side, the subclass reads its flag from the wrong
 * position.
 */
package co.valmera.app.data.model.notices.history;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import constants.AppConstants;

public class NoticeHistory implements Parcelable {
    @Expose
    @SerializedName("description")
    private String description;

    @Expose
    @SerializedName("id")
    private int id;

    @Expose
    @SerializedName("attachment")
    private ArrayList<Attachment> attachments = new ArrayList<>();

    @Expose
    @SerializedName("createdAt")
    private String time;

    @Expose
    @SerializedName("tutorName")
    private String tutorName;

    @Expose
    @SerializedName("userId")
    private String userId;

    @Expose
    @SerializedName("createdBy")
    private int createdByUser;

    @Expose
    @SerializedName("status")
    private int status = -1;

    /**
     * When the JSON has no "isEditable", this defaults to the NO value of AppConstants.YesNo.
     */
    @Expose
    @SerializedName("isEditable")
    private int isEditable = AppConstants.YesNo.NO.getValue();

    public NoticeHistory() {
    }

    public ArrayList<Attachment> getAttachments() {
        return attachments;
    }

    public int getCreatedByUser() {
        return createdByUser;
    }

    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }

    public int getIsEditable() {
        return isEditable;
    }

    public int getStatus() {
        return status;
    }

    public String getTime() {
        return time;
    }

    public String getTutorName() {
        return tutorName;
    }

    public String getUserId() {
        return userId;
    }

    public void setAttachments(ArrayList<Attachment> attachments) {
        this.attachments = attachments;
    }

    public void setCreatedByUser(int createdByUser) {
        this.createdByUser = createdByUser;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIsEditable(int isEditable) {
        this.isEditable = isEditable;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setTutorName(String tutorName) {
        this.tutorName = tutorName;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.description);
        dest.writeInt(this.id);
        // A marker byte records whether the list is null, so the reader can restore null rather
        // than an empty list. A null list is written as 0 and nothing follows; a present list is
        // written as 1, followed by the list.
        if(this.attachments == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            // Each Attachment is written through its own writeToParcel. This means only
            // Attachment's eight parcelled fields travel with it.
            dest.writeList(this.attachments);
        }
        dest.writeString(this.time);
        dest.writeString(this.tutorName);
        dest.writeString(this.userId);
        dest.writeInt(this.createdByUser);
        dest.writeInt(this.status);
        dest.writeInt(this.isEditable);
    }

    public NoticeHistory(Parcel in) {
        this.description = in.readString();
        this.id = in.readInt();

        // A marker of 1 rebuilds the list. Attachment's class loader lets the Parcel find its
        // CREATOR. A marker of 0 restores null, matching the writer's null case.
        if(in.readByte() == 1) {
            this.attachments = new ArrayList();
            in.readList(attachments, Attachment.class.getClassLoader());
        } else {
            this.attachments = null;
        }

        this.time = in.readString();
        this.tutorName = in.readString();
        this.userId = in.readString();
        this.createdByUser = in.readInt();
        this.status = in.readInt();
        this.isEditable = in.readInt();
    }

    public static final Creator<NoticeHistory> CREATOR = new Creator<NoticeHistory>() {
        @Override
        public NoticeHistory createFromParcel(Parcel source) {
            return new NoticeHistory(source);
        }

        @Override
        public NoticeHistory[] newArray(int size) {
            return new NoticeHistory[size];
        }
    };
}

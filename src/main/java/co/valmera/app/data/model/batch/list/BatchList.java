/*
 * Holds one batch as Gson reads it from the backend, including its co-owner permissions, students
 * and class timings. Instead of writing each field to the Parcel, writeToParcel turns the whole
 * object into one JSON string with Gson, and CREATOR parses it back. The @SerializedName names
 * therefore also define the parcel format, and the nested objects travel as JSON rather than
 * through their own Parcelable code.
 */
package co.valmera.app.data.model.batch.list;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import co.valmera.app.data.model.batch.overview.Timing;

/** A batch as the batch screens show it (the backend's batch details); passed on as a Parcelable. */
public class BatchList implements Parcelable {

    @SerializedName("id")
    private int batchId;
    @SerializedName("batchCode")
    private String batchCode;
    @SerializedName("name")
    private String name;
    @SerializedName("ownerId")
    private int ownerId;
    /**
     * Boxed Integer, unlike ownerId, so a missing value stays null instead of becoming 0; callers
     * must check for null before unboxing.
     */
    @SerializedName("ownerUserId")
    private Integer ownerUserId;
    @SerializedName("ownerName")
    private String ownerName;
    @SerializedName("ownerPremiumStatus")
    private Integer ownerPremiumStatus;
    @SerializedName("shareMessage")
    private String shareMessage;
    @SerializedName("studentsCount")
    private int currentStudentsCount;
    @SerializedName("createdDate")
    private String createdDate;
    @SerializedName("courseId")
    private int courseId;
    @SerializedName("courseName")
    private String courseName;
    @SerializedName("subjectName")
    private String subjectName;
    @SerializedName("batchCoownerSettings")
    private BatchCoownerSettings batchCoownerSettings;
    /** The batch's students (the batches with their students that a message's students are picked from). */
    @SerializedName("students")
    private ArrayList<co.valmera.app.data.model.base.StudentBaseModel> students;

    @SerializedName("timings")
    private ArrayList<Timing> timings;

    /**
     * Never returns null. When the JSON had no students it hands back a new empty list on each
     * call, and that list is not stored, so items added to it are lost. When students are present,
     * it returns the stored list itself.
     */
    public ArrayList<co.valmera.app.data.model.base.StudentBaseModel> getStudents() {
        return students == null ? new ArrayList<>() : students;
    }

    public int getBatchId() {
        return batchId;
    }

    public String getBatchCode() {
        return batchCode;
    }

    public String getName() {
        return name;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public Integer getOwnerUserId() {
        return ownerUserId;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public Integer getOwnerPremiumStatus() {
        return ownerPremiumStatus;
    }

    public String getShareMessage() {
        return shareMessage;
    }

    public int getCurrentStudentsCount() {
        return currentStudentsCount;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public int getCourseId() {
        return courseId;
    }

    public String getCourseName() {
        return courseName;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public BatchCoownerSettings getBatchCoownerSettings() {
        return batchCoownerSettings;
    }

    /**
     * Unlike getStudents, this returns the stored field as it is, so the result is null when the
     * JSON had no timings.
     */
    public ArrayList<Timing> getTimings() {
        return timings;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Builds a new Gson on each call; a field crosses the parcel only if Gson serializes it.
        dest.writeString(new Gson().toJson(this));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BatchList> CREATOR = new Creator<BatchList>() {
        @Override
        public BatchList createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), BatchList.class);
        }

        @Override
        public BatchList[] newArray(int size) {
            return new BatchList[size];
        }
    };
}

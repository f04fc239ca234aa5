/*
 * Holds a batch's seven co-owner permission flags, which Gson fills from the backend's JSON by
 * their serialized names and the batch screens read or change through the getters and setters. To
 * cross between screens it writes the seven ints to a Parcel, and CREATOR rebuilds it through the
 * Parcel constructor, which reads them back in the same order. Nothing here checks the values, so
 * what each int means is left to the code that reads them.
 */
package co.valmera.app.data.model.batch.list;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** What a batch's co-owners may do; passed to the batch screens as a Parcelable. */
public class BatchCoownerSettings implements Parcelable {

    /**
     * Each permission is a plain int, so a key missing from the JSON stays 0, since Gson builds
     * the object through the no-argument constructor.
     */
    @SerializedName("studentManagementPermission")
    @Expose
    private int studentManagementPermission;

    @SerializedName("testPermission")
    @Expose
    private int testPermission;

    @SerializedName("resourceManagementPermission")
    @Expose
    private int resourceManagementPermission;

    @SerializedName("announcementPermission")
    @Expose
    private int announcementPermission;

    @SerializedName("batchEditPermission")
    @Expose
    private int batchEditPermission;

    @SerializedName("homeworkManagementPermission")
    @Expose
    private int homeworkManagementPermission;

    @SerializedName("attendancePermission")
    @Expose
    private int attendancePermission;

    public BatchCoownerSettings() {
    }

    /**
     * Reads the ints in exactly the order writeToParcel writes them. Parcel keeps no names, so
     * adding, dropping or reordering a field on one side only would shift every later value into
     * the wrong permission.
     */
    protected BatchCoownerSettings(Parcel in) {
        studentManagementPermission = in.readInt();
        testPermission = in.readInt();
        resourceManagementPermission = in.readInt();
        announcementPermission = in.readInt();
        batchEditPermission = in.readInt();
        homeworkManagementPermission = in.readInt();
        attendancePermission = in.readInt();
    }

    public int getStudentManagementPermission() {
        return studentManagementPermission;
    }

    public void setStudentManagementPermission(int studentManagementPermission) {
        this.studentManagementPermission = studentManagementPermission;
    }

    public int getTestPermission() {
        return testPermission;
    }

    public void setTestPermission(int testPermission) {
        this.testPermission = testPermission;
    }

    public int getResourceManagementPermission() {
        return resourceManagementPermission;
    }

    public void setResourceManagementPermission(int resourceManagementPermission) {
        this.resourceManagementPermission = resourceManagementPermission;
    }

    public int getAnnouncementPermission() {
        return announcementPermission;
    }

    public void setAnnouncementPermission(int announcementPermission) {
        this.announcementPermission = announcementPermission;
    }

    public int getBatchEditPermission() {
        return batchEditPermission;
    }

    public void setBatchEditPermission(int batchEditPermission) {
        this.batchEditPermission = batchEditPermission;
    }

    public int getHomeworkManagementPermission() {
        return homeworkManagementPermission;
    }

    public void setHomeworkManagementPermission(int homeworkManagementPermission) {
        this.homeworkManagementPermission = homeworkManagementPermission;
    }

    public int getAttendancePermission() {
        return attendancePermission;
    }

    public void setAttendancePermission(int attendancePermission) {
        this.attendancePermission = attendancePermission;
    }

    /**
     * Writes the fields in the order the Parcel constructor reads them; flags goes unused because
     * only ints are written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(studentManagementPermission);
        dest.writeInt(testPermission);
        dest.writeInt(resourceManagementPermission);
        dest.writeInt(announcementPermission);
        dest.writeInt(batchEditPermission);
        dest.writeInt(homeworkManagementPermission);
        dest.writeInt(attendancePermission);
    }

    /**
     * 0 because the object holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Android rebuild instances from a Parcel and make typed arrays of them; the Parcelable
     * contract needs it public, static, final and named CREATOR.
     */
    public static final Creator<BatchCoownerSettings> CREATOR = new Creator<BatchCoownerSettings>() {
        @Override
        public BatchCoownerSettings createFromParcel(Parcel in) {
            return new BatchCoownerSettings(in);
        }

        @Override
        public BatchCoownerSettings[] newArray(int size) {
            return new BatchCoownerSettings[size];
        }
    };
}

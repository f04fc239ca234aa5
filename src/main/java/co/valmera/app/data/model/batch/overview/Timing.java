/*
 * Holds one class slot of a batch, either filled by Gson from the backend or built from an id and
 * start and end times, with setters for the date, weekday, class name and one-time flag. It
 * crosses screens the same way as BatchList: writeToParcel turns the object into a JSON string
 * with Gson and CREATOR parses it back, so the @SerializedName names are also its parcel format.
 */
package co.valmera.app.data.model.batch.overview;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * A class of a batch: a weekly one on a day (0 Sunday to 6 Saturday) or a one-time one on a date
 * (isOneTimeClass), from start to end (HH:mm or HH:mm:ss), with its subject and faculty.
 */
public class Timing implements Parcelable {

    @SerializedName("id")
    private int id;
    @SerializedName("classId")
    private int classId;
    @SerializedName("start")
    private String start;
    @SerializedName("end")
    private String end;
    @SerializedName("date")
    private String date;
    @SerializedName("day")
    private int day;
    @SerializedName("className")
    private String className;
    /**
     * -1 stands for no subject on a timing built with the three-argument constructor; facultyId
     * below follows the same rule.
     */
    @SerializedName("subjectId")
    private int subjectId = -1;
    @SerializedName("subjectName")
    private String subjectName;
    @SerializedName("facultyId")
    private int facultyId = -1;
    @SerializedName("facultyName")
    private String facultyName;
    /**
     * Boxed so the flag can be null when the backend leaves it out, unlike day, which falls back
     * to 0.
     */
    @SerializedName("isOneTimeClass")
    private Integer isOneTimeClass;

    /**
     * Sets only the id and the times. Date, day, names and the one-time flag are left for the
     * setters, with day at 0 and the subject and faculty ids at -1.
     */
    public Timing(int id, String start, String end) {
        this.id = id;
        this.start = start;
        this.end = end;
    }

    public int getId() {
        return id;
    }

    public int getClassId() {
        return classId;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public int getSubjectId() {
        return subjectId;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public int getFacultyId() {
        return facultyId;
    }

    public String getFacultyName() {
        return facultyName;
    }

    public Integer getIsOneTimeClass() {
        return isOneTimeClass;
    }

    public void setIsOneTimeClass(Integer isOneTimeClass) {
        this.isOneTimeClass = isOneTimeClass;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Timing> CREATOR = new Creator<Timing>() {
        @Override
        public Timing createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), Timing.class);
        }

        @Override
        public Timing[] newArray(int size) {
            return new Timing[size];
        }
    };
}

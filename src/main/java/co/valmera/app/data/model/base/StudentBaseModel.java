package co.valmera.app.data.model.base;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** A student: the user with the student's own id. */
public class StudentBaseModel extends UserBaseModel implements Parcelable, co.valmera.app.ui.base.Selectable {

    @SerializedName("studentId")
    @Expose
    private int studentId;

    @SerializedName("isStudentActive")
    @Expose
    private int isStudentActive;

    public int getStudentId() {
        return studentId;
    }

    public int getIsStudentActive() {
        return isStudentActive;
    }

    // A student in a selection list (the students picked to message): by student id and name.
    private transient boolean selected;

    @Override
    public String getItemId() {
        return String.valueOf(studentId);
    }

    @Override
    public String getItemName() {
        return getName() == null ? "" : getName();
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setIsSelected(boolean selected) {
        this.selected = selected;
    }

    // Parcelled as its JSON (the fee record's student list hands students on).
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<StudentBaseModel> CREATOR = new Creator<StudentBaseModel>() {
        @Override
        public StudentBaseModel createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), StudentBaseModel.class);
        }

        @Override
        public StudentBaseModel[] newArray(int size) {
            return new StudentBaseModel[size];
        }
    };
}

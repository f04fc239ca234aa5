package co.valmera.app.data.model.base;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** A student: the user with the student's own id. */
public class StudentBaseModel extends UserBaseModel {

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
}

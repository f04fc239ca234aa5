package co.valmera.app.data.model.homework;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/** One page of a homework's students with their submissions, and how many there are in all. */
public class AssignmentStudentDetailsModel {

    @SerializedName("students")
    private ArrayList<AssignmentStudentDetail> students;

    @SerializedName("totalStudents")
    private int totalStudents;

    public ArrayList<AssignmentStudentDetail> getStudents() {
        return students;
    }

    public int getTotalStudents() {
        return totalStudents;
    }

    /** {"data": AssignmentStudentDetailsModel}. */
    public static class Response {
        @SerializedName("data")
        private AssignmentStudentDetailsModel data;

        public AssignmentStudentDetailsModel getData() {
            return data;
        }
    }
}

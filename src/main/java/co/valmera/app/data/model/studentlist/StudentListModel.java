/*
 * Wraps one page of students under "data" on top of BaseResponseModel. Gson fills any fields the
 * base declares from the same JSON object.
 */
package co.valmera.app.data.model.studentlist;

import co.valmera.app.data.model.base.BaseResponseModel;
import co.valmera.app.data.model.base.StudentBaseModel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/** One page of a batch's or course's students, with the batch's active and inactive counts. */
public class StudentListModel extends BaseResponseModel {

    @SerializedName("data")
    @Expose
    private StudentList data;

    public StudentList getData() {
        return data;
    }

    public static class StudentList {

        /**
         * Starts empty, so a page without a "students" key yields an empty list. An explicit null
         * in the JSON still replaces it with null.
         */
        @SerializedName("students")
        @Expose
        private ArrayList<StudentBaseModel> students = new ArrayList<>();

        /**
         * Plain ints, so a missing count reads as 0 and cannot be told apart from a real zero.
         */
        @SerializedName("activeStudentsCount")
        @Expose
        private int activeStudentsCount;

        @SerializedName("inactiveStudentsCount")
        @Expose
        private int inactiveStudentsCount;

        public ArrayList<StudentBaseModel> getStudents() {
            return students;
        }

        public int getActiveStudentsCount() {
            return activeStudentsCount;
        }

        public int getInactiveStudentsCount() {
            return inactiveStudentsCount;
        }
    }
}

/*
 * Gson puts the data object into courseList and its courses array into courses, matched by the
 * field name. Neither getter supplies a default, so either can return null.
 */
package co.valmera.app.data.model.videostore.course;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/** A page of the org's courses: {"data": {"courses": [...]}}. */
public class CourseListModel {

    @SerializedName("data")
    private CourseList courseList;

    public CourseList getCourseList() {
        return courseList;
    }

    public static class CourseList {
        private ArrayList<CourseBaseModel> courses;

        public ArrayList<CourseBaseModel> getCourses() {
            return courses;
        }
    }
}

/*
 * Holds a student's id, course, institution and parents on top of the shared login details, filled
 * through setters because it has no Gson annotations. Until its setter runs, studentId reads 0 and
 * each other field reads null.
 */
package co.valmera.app.data.model.login_signup_otp;

import java.util.ArrayList;

import co.valmera.app.data.model.base.UserBaseModel;

/** A signed-in student's details. */
public class StudentLoginDetails extends UserLoginDetails {

    private int studentId;
    private String course;
    private String institution;
    private ArrayList<UserBaseModel> parents;

    public void setStudentId(int studentId) {
        this.studentId = studentId;
    }

    public void setCourse(String course) {
        this.course = course;
    }

    public void setInstitution(String institution) {
        this.institution = institution;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through getParents().
     */
    public void setParents(ArrayList<UserBaseModel> parents) {
        this.parents = parents;
    }

    public int getStudentId() {
        return studentId;
    }

    public String getCourse() {
        return course;
    }

    public String getInstitution() {
        return institution;
    }

    public ArrayList<UserBaseModel> getParents() {
        return parents;
    }
}

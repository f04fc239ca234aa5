/*
 * Holds a parent's id and children on top of the shared login details. It has no Gson annotations
 * and is filled through its setters. The children list is stored and returned as passed, with no
 * copy made.
 */
package co.valmera.app.data.model.login_signup_otp;

import java.util.ArrayList;

import co.valmera.app.data.model.base.StudentBaseModel;

/** A signed-in parent's details. */
public class ParentLoginDetails extends UserLoginDetails {

    private int parentId;
    private ArrayList<StudentBaseModel> children;

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public void setChildren(ArrayList<StudentBaseModel> children) {
        this.children = children;
    }

    public int getParentId() {
        return parentId;
    }

    public ArrayList<StudentBaseModel> getChildren() {
        return children;
    }
}

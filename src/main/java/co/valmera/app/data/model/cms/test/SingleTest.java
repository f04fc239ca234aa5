/*
 * Extends TestBaseModel with a creator string, a list of TestSection objects and a section-enabled
 * flag, each filled by Gson from the JSON key of the same name.
 */
package co.valmera.app.data.model.cms.test;

import android.os.Parcel;

import co.valmera.app.data.model.base.TestBaseModel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SingleTest extends TestBaseModel {

    @Expose
    @SerializedName("createdBy")
    private String createdBy;

    @Expose
    @SerializedName("sections")
    private ArrayList<TestSection> sections;

    @Expose
    @SerializedName("isSectionEnable")
    private boolean isSectionEnable;

    /**
     * Leaves all Parcel reading to TestBaseModel. This constructor assigns none of createdBy,
     * sections or isSectionEnable, so they keep their Java defaults of null, null and false.
     */
    public SingleTest(Parcel in) {
        super(in);
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public ArrayList<TestSection> getSections() {
        return sections;
    }

    public boolean isSectionEnable() {
        return isSectionEnable;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    /**
     * The JSON key keeps the "is" prefix, but the setter and getter are named setSectionEnable and
     * isSectionEnable.
     */
    public void setSectionEnable(boolean sectionEnable) {
        isSectionEnable = sectionEnable;
    }

    public void setSections(ArrayList<TestSection> sections) {
        this.sections = sections;
    }

}

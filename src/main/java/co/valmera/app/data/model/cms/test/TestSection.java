package co.valmera.app.data.model.cms.test;

import com.google.gson.annotations.SerializedName;

/** A section of a test: its name and its marks. */
public class TestSection {

    @SerializedName("name")
    private String name;

    @SerializedName("marks")
    private double marks;

    public String getName() {
        return name;
    }

    public double getMarks() {
        return marks;
    }
}

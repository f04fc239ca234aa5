package co.valmera.app.data.model.tests;

import com.google.gson.annotations.SerializedName;

/** A section of a test with its maximum marks and the marks a student was given in it. */
public class TestSections {

    @SerializedName("name")
    private String name;

    @SerializedName("marks")
    private double marks;

    @SerializedName("givenMarks")
    private Double givenMarks;

    public TestSections() {
    }

    public TestSections(String name, double marks) {
        this.name = name;
        this.marks = marks;
    }

    public String getName() {
        return name;
    }

    public double getMarks() {
        return marks;
    }

    public Double getGivenMarks() {
        return givenMarks;
    }

    public void setGivenMarks(Double givenMarks) {
        this.givenMarks = givenMarks;
    }
}

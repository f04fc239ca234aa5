package co.valmera.app.data.model.tests.stats;

import com.google.gson.annotations.SerializedName;

/** A student of a test with the marks they were given (null until the tutor enters them). */
public class StudentMarks {

    @SerializedName("userId")
    private int userId;

    @SerializedName("name")
    private String name;

    @SerializedName("marks")
    private Double marks;

    public StudentMarks() {
    }

    public StudentMarks(int userId, Double marks) {
        this.userId = userId;
        this.marks = marks;
    }

    public int getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public Double getMarks() {
        return marks;
    }

    public void setMarks(Double marks) {
        this.marks = marks;
    }
}

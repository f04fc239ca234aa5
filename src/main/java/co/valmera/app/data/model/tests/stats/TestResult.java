package co.valmera.app.data.model.tests.stats;

import com.google.gson.annotations.SerializedName;

import co.valmera.app.data.model.base.TestBaseModel;

/** A test as a list shows it: the test, and for a student the marks they were given (null: none yet). */
public class TestResult extends TestBaseModel {

    @SerializedName("marks")
    private Double marks;

    public Double getMarks() {
        return marks;
    }
}

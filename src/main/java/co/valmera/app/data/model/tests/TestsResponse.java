package co.valmera.app.data.model.tests;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import co.valmera.app.data.model.tests.stats.TestResult;

/** The backend's list of tests ({data: {tests}}): a batch's tests, or a student's with their marks. */
public class TestsResponse {

    @SerializedName("data")
    private Data data;

    public ArrayList<TestResult> getTests() {
        return data == null || data.tests == null ? new ArrayList<>() : data.tests;
    }

    private static class Data {
        @SerializedName("tests")
        private ArrayList<TestResult> tests;
    }
}

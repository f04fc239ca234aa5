package co.valmera.app.data.model.tests;

import com.google.gson.annotations.SerializedName;

import co.valmera.app.data.model.base.TestBaseModel;

/** The backend's answer with one test: {data: TestBaseModel}. */
public class TestResponse {

    @SerializedName("data")
    private TestBaseModel data;

    public TestBaseModel getData() {
        return data;
    }
}

package co.valmera.app.data.model.homework;

import com.google.gson.annotations.SerializedName;

/** One status a homework's students can be filtered by (its key is sent back as the filter). */
public class StatusFilterModel {

    @SerializedName("key")
    private String key;

    @SerializedName("name")
    private String name;

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}

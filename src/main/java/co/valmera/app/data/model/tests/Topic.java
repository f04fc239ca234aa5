package co.valmera.app.data.model.tests;

import com.google.gson.annotations.SerializedName;

/** A topic of a chapter that an online test can be on. */
public class Topic {

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}

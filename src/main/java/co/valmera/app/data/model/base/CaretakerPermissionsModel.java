package co.valmera.app.data.model.base;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** What a caretaker (a tutor's helper) may do, as the backend sends it. */
public class CaretakerPermissionsModel {

    @SerializedName("chats")
    @Expose
    private int chats;

    public int getChats() {
        return chats;
    }
}

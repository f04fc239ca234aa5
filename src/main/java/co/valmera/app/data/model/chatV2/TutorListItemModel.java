package co.valmera.app.data.model.chatV2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** A tutor whose chats a caretaker can look at: user id, tutor id, name and picture. */
public class TutorListItemModel {

    @Expose @SerializedName("id") private int id;
    @Expose @SerializedName("tutorId") private int tutorId;
    @Expose @SerializedName("name") private String name;
    @Expose @SerializedName("imageUrl") private String imageUrl;

    public int getId() {
        return id;
    }

    public int getTutorId() {
        return tutorId;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}

/*
 * The private Data class hides the JSON wrapper, so callers reach the tutor list in one call.
 */
package co.valmera.app.data.model.chatV2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/** The tutors endpoint's answer: {"data": {"tutors": [...]}}. */
public class TutorListModel {

    @Expose @SerializedName("data") private Data data;

    /**
     * Returns null if "data" is missing. It also returns null when "data" has no "tutors".
     */
    public ArrayList<TutorListItemModel> getTutors() {
        return data == null ? null : data.tutors;
    }

    private static class Data {
        @Expose @SerializedName("tutors") private ArrayList<TutorListItemModel> tutors;
    }
}

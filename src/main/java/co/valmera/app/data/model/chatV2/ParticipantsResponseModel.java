/*
 * Gson unwraps "data" into ParticipantsResponse, which holds one page of participants and the
 * overall count.
 */
package co.valmera.app.data.model.chatV2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/** A page of a conversation's participants under "data", with how many there are in all. */
public class ParticipantsResponseModel {
    @Expose @SerializedName("data") private ParticipantsResponse participantsResponse;

    public ParticipantsResponse getParticipantsResponse() {
        return participantsResponse;
    }

    public static class ParticipantsResponse {
        @Expose @SerializedName("participantList") private ArrayList<ChatUser> participantList;
        /**
         * Counts all participants, so it can be larger than the size of participantList for a
         * single page. It is 0 when absent.
         */
        @Expose @SerializedName("totalCount") private int totalCount;

        public ArrayList<ChatUser> getParticipantList() {
            return participantList;
        }

        public int getTotalCount() {
            return totalCount;
        }
    }
}

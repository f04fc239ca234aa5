package co.valmera.app.data.model.chatV2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import co.valmera.app.data.model.common.deeplink.DeeplinkModel;

/** The conversations endpoint's answer: one page of the chat list under "data". */
public class ConversationModelV2 {

    @Expose @SerializedName("data") private ConversationResponse data;

    public ConversationResponse getData() {
        return data;
    }

    /**
     * One page of conversations, with the list's title, a notice to show above it, the options of
     * the "+" sheet and the link to the student groups.
     */
    public static class ConversationResponse {
        @Expose @SerializedName("title") private String title;
        @Expose @SerializedName("notice") private String notice;
        @Expose @SerializedName("conversationList") private ArrayList<Conversation> conversationList;
        @Expose @SerializedName("bottomSheetOptions") private ArrayList<BottomSheetOption> bottomSheetOptions;
        @Expose @SerializedName("studentGroups") private StudentGroups studentGroups;

        public String getTitle() {
            return title;
        }

        public String getNotice() {
            return notice;
        }

        public ArrayList<Conversation> getConversationList() {
            return conversationList;
        }

        public ArrayList<BottomSheetOption> getBottomSheetOptions() {
            return bottomSheetOptions;
        }

        public StudentGroups getStudentGroups() {
            return studentGroups;
        }
    }

    /** The link from the chat list to the student groups: its text and where it leads. */
    public static class StudentGroups {
        @Expose @SerializedName("title") private String title;
        @Expose @SerializedName("deeplink") private DeeplinkModel deeplink;

        public String getTitle() {
            return title;
        }

        public DeeplinkModel getDeeplink() {
            return deeplink;
        }
    }
}

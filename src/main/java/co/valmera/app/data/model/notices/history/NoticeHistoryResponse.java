/*
 * Wraps the notice-history JSON for Gson: an outer data object that holds the notices list.
 */
package co.valmera.app.data.model.notices.history;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/** {"data": {"notices": [...]}}: a batch's announcements, newest first. */
public class NoticeHistoryResponse {

    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        /**
         * The empty-list initializer runs in Data's no-arg constructor, so a missing key leaves an
         * empty list, while an explicit JSON null replaces it with null.
         */
        @SerializedName("notices")
        private ArrayList<NoticeHistory> notices = new ArrayList<>();

        public ArrayList<NoticeHistory> getNotices() {
            return notices;
        }
    }
}

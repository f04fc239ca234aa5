/*
 * Gson target for the notifications-list answer. data and scheduledCount have no default and stay
 * null when missing, while notifications starts as an empty list and is replaced only when its key
 * is present.
 */
package co.valmera.app.data.model.notifications;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/** {"data": {"notifications": [...], "scheduledCount": n}}. */
public class NotificationsResponse {
    @SerializedName("data") public Data data;

    public static class Data {
        @SerializedName("notifications") public ArrayList<NotificationData> notifications = new ArrayList<>();
        @SerializedName("scheduledCount") public Integer scheduledCount;
    }
}

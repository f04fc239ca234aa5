/*
 * Kotlin mirror of the recipients JSON for Gson. Every level is a nullable var that defaults to
 * null, so a key missing at any depth gives null, and callers need ?. all the way down to the
 * three lists.
 */
package co.valmera.app.data.model.notifications

import com.google.gson.annotations.SerializedName

/** {"data": {"responseData": {"appDownloads", "batchData", "courseData"}}}: whom a notification can go to. */
class NotificationRecipientsModel {
    @SerializedName("data")
    var data: Data? = null

    class Data {
        @SerializedName("responseData")
        var responseData: ResponseData? = null
    }

    /**
     * All three lists hold RecipientModel items, so one type serves app-download groups, batches
     * and courses.
     */
    class ResponseData {
        @SerializedName("appDownloads")
        var appDownloads: ArrayList<RecipientModel>? = null

        @SerializedName("batchData")
        var batchData: ArrayList<RecipientModel>? = null

        @SerializedName("courseData")
        var courseData: ArrayList<RecipientModel>? = null
    }
}

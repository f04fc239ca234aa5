/*
 * Gson maps a folder's JSON into data.contents; either level is null when its key is missing.
 */
package co.valmera.app.data.model.videostore.content

import com.google.gson.annotations.SerializedName

/** A folder's content: {"data": {"contents": [...]}}. */
class ContentListModel {
    @SerializedName("data")
    var data: Data? = null

    class Data {
        @SerializedName("contents")
        var contents: ArrayList<ContentBaseModel>? = null
    }
}

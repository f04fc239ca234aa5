package co.valmera.app.data.model.event

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/** An analytics event that a web page sends through the bridge: its name and data. */
class EventModel {
    @SerializedName("event")
    var event: String? = null

    @SerializedName("data")
    var data: JsonObject? = null
}

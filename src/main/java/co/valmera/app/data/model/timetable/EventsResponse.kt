package co.valmera.app.data.model.timetable

import com.google.gson.annotations.SerializedName

/** The timetable (GET v2/events): the events of the user's batches, soonest first. */
data class EventsResponse(@SerializedName("data") val data: Data? = null) {
    data class Data(@SerializedName("events") val events: ArrayList<Event>? = null)

    /** An event: its name, its time ("yyyy-MM-dd HH:mm:ss") and the names of its batches. */
    data class Event(
        @SerializedName("id") val id: Int = 0,
        @SerializedName("name") val name: String? = null,
        @SerializedName("eventDateTime") val eventDateTime: String? = null,
        @SerializedName("batchNames") val batchNames: ArrayList<String>? = null
    )
}

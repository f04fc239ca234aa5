package co.valmera.app.data.model.liveClasses

import com.google.gson.annotations.SerializedName

/** The organisation's live-class hours and the price of more: {"data": {...}}. */
class LiveStreamResponseModel {
    @SerializedName("data")
    var data: FetchLiveStreamData? = null
}

package co.valmera.app.data.model.batch.list

import com.google.gson.annotations.SerializedName

/** Whether a batch's video (opened from a link) may be played, with its YouTube key or the reason. */
class ResourceStatusResponseModel(
    @SerializedName("data") val resourceStatusData: ResourceStatusData = ResourceStatusData(),
    @SerializedName("youtubeKey") val youtubeKey: String? = null,
    @SerializedName("message") val message: String? = null
) {
    class ResourceStatusData(@SerializedName("videoStatus") val videoStatus: Int? = null)
}

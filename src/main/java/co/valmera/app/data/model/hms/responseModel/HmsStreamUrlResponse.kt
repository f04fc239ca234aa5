package co.valmera.app.data.model.hms.responseModel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A live session's stream address (HLS) for viewers who watch rather than join. */
class HmsStreamUrlResponse {
    @Expose
    @SerializedName("data")
    var data: String? = null
}

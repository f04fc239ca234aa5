package co.valmera.app.data.model.videostore.course

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** A label shown next to a course's content (a tag or an emblem): its text and colours. */
class Label : Serializable {
    @SerializedName("text")
    var text: String? = null

    @SerializedName("color")
    var color: String? = null

    @SerializedName("bgColor")
    var bgColor: String? = null
}

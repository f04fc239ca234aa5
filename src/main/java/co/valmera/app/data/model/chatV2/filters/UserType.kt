package co.valmera.app.data.model.chatV2.filters

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** One option of the recipients' filters: a kind of user, a batch, a course or an app-download state. */
data class UserType(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("name") val name: String? = null
) : Serializable

package co.valmera.app.data.model.studentprofile

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** One tab of a profile: its kind (AppConstants.TabType), its title and its analytics event. */
class Tab : Serializable {
    @SerializedName("tabName")
    var tabName: String? = null

    @SerializedName("tabNameToShow")
    var tabNameToShow: String? = null

    @SerializedName("webEngageEventName")
    var webEngageEventName: String? = null
}

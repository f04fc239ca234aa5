package co.valmera.app.data.model.notifications.landing

import co.valmera.app.data.model.base.NameId
import com.google.gson.annotations.SerializedName

/** A param a landing screen takes (e.g. which batch): its label and the values to pick from. */
class LandingScreenParamModel {
    @SerializedName("label")
    var label: String? = null

    @SerializedName("values")
    var values: ArrayList<NameId>? = null
}

package co.valmera.app.data.model.notifications.landing

import com.google.gson.annotations.SerializedName

/** A screen a notification can open: its name, value (the link's screen), type (a URL screen asks for the URL) and params. */
class LandingScreenModel {
    @SerializedName("name")
    var name: String? = null

    @SerializedName("value")
    var value: String? = null

    @SerializedName("type")
    var type: String? = null

    @SerializedName("paramOne")
    var paramOne: LandingScreenParamModel? = null

    @SerializedName("paramTwo")
    var paramTwo: LandingScreenParamModel? = null
}

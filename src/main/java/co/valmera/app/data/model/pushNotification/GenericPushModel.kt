package co.valmera.app.data.model.pushNotification

import com.google.gson.annotations.SerializedName

/** A push of the NEW_PUSH type: where its tap goes (a deeplink JSON in the app, or a URL). */
class GenericPushModel {
    @SerializedName("type")
    var type: String? = null

    @SerializedName("title")
    var title: String? = null

    @SerializedName("body")
    var body: String? = null

    /** A DeeplinkModel's JSON. */
    @SerializedName("deeplink")
    var deeplink: String? = null

    @SerializedName("openUrl")
    var openUrl: String = ""

    @SerializedName("openLinkExternally")
    var openLinkExternally: Int = -1
}

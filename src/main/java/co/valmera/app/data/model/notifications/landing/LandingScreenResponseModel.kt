package co.valmera.app.data.model.notifications.landing

import com.google.gson.annotations.SerializedName

/** The screens a notification can open, and how many notifications the tutor has sent. */
class LandingScreenResponseModel {
    @SerializedName("landingPages")
    var landingPages: ArrayList<LandingScreenModel>? = null

    @SerializedName("totalNotificationsSent")
    var totalNotificationsSent: Int? = null

    /** {"data": {...}} as the backend sends it. */
    class Response {
        @SerializedName("data")
        var data: LandingScreenResponseModel? = null
    }
}

package co.valmera.app.data.model.credit

import com.google.gson.annotations.SerializedName

/** The recharge screen's header: what the organisation has left of each credit. */
class HeaderData {
    @SerializedName("smsCount")
    var smsCount: Long? = null

    @SerializedName("emailCount")
    var emailCount: Long? = null

    /** Live-class hours left. */
    @SerializedName("liveCreditCount")
    var liveCreditCount: Long? = null
}

/** {"data": {"smsCount", "emailCount", "liveCreditCount"}}. */
class HeaderResponseModel {
    @SerializedName("data")
    var data: HeaderData? = null
}

package co.valmera.app.data.model.sms

import com.google.gson.annotations.SerializedName

/** How many SMS a message takes (smsLength), how full the last one is (smsPercentage), and the info to show about SMS. */
class SmsCountDetailModel {
    @SerializedName("smsLength")
    var smsLength: Int = 0

    @SerializedName("smsPercentage")
    var smsPercentage: Int = 0

    @SerializedName("showInfoMessage")
    var showInfoMessage: Int = 0

    @SerializedName("infoMessage")
    var infoMessage: String? = null

    @SerializedName("infoMessageList")
    var infoMessageList: ArrayList<String>? = null

    /** {"data": {...}} as the backend sends it. */
    class Response {
        @SerializedName("data")
        var data: SmsCountDetailModel? = null
    }
}

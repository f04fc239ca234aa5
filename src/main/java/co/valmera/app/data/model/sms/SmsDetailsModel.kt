package co.valmera.app.data.model.sms

import com.google.gson.annotations.SerializedName

/** The organisation's SMS credits and the price of more: {"data": {...}}. */
class SmsDetailsModel {
    @SerializedName("data")
    var data: SmsDetailsData? = null

    class SmsDetailsData {
        /** The SMS credits left. */
        @SerializedName("smsLeft")
        var smsLeft: Long = 0

        /** The smallest pack that can be bought. */
        @SerializedName("minimumSMS")
        var minimumSMS: Long = 0

        /** The cost of one SMS, in hundredths of the currency unit. */
        @SerializedName("perSmsCost")
        var perSmsCost: Float = 0f

        /** The tax, a percentage. */
        @SerializedName("tax")
        var tax: Float? = null

        @SerializedName("averageSmsConsumed")
        var averageSmsConsumed: Int? = null

        @SerializedName("text")
        var text: String? = null
    }
}

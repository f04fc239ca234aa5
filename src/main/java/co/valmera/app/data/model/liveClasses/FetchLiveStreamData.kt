package co.valmera.app.data.model.liveClasses

import com.google.gson.annotations.SerializedName

/** The organisation's live-class hours and the price of more (the recharge screens). */
class FetchLiveStreamData {
    @SerializedName("durationLeft")
    var durationLeft: String? = null

    /** The smallest number of hours that can be bought. */
    @SerializedName("minimumLive")
    var minimumLive: Int? = null

    @SerializedName("perLiveCost")
    var perLiveCost: Float? = null

    /** The tax, a percentage. */
    @SerializedName("tax")
    var tax: Float? = null

    /** Hours used beyond the balance; they are added to the smallest purchase. */
    @SerializedName("negativeCredits")
    var negativeCredits: Int? = null

    @SerializedName("text")
    var text: String? = null
}

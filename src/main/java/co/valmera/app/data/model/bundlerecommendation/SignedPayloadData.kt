package co.valmera.app.data.model.bundlerecommendation

import com.google.gson.annotations.SerializedName

/** A gateway's signed payment request; gateway 2 pays on its page (payload.redirect_url). */
class SignedPayloadData {
    @SerializedName("gatewayId") var gatewayId: Int? = null
    @SerializedName("payload") val payload: Payload? = null

    class Payload {
        @SerializedName("redirect_url") var redirect_url: String? = null
    }
}

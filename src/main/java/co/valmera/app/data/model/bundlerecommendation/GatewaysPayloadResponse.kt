package co.valmera.app.data.model.bundlerecommendation

import com.google.gson.annotations.SerializedName

/** The payment gateways of the org for a kind of payment: {"data": {"response": {"defaultGatewayCode"}}}. */
class GatewaysPayloadResponse {
    @SerializedName("data") var data: Data? = null

    class Data {
        @SerializedName("response") var response: Response? = null
    }

    class Response {
        @SerializedName("defaultGatewayCode") var defaultGatewayCode: String? = null
    }
}

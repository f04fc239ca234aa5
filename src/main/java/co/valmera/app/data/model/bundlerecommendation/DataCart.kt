/*
 * Holds the order the backend makes for a course purchase. That is its order id and the chosen
 * gateway's code, order id, key, notes, prefill data and config as strings, plus a timeout and a
 * deep link. Response wraps it as Gson reads the answer.
 */
package co.valmera.app.data.model.bundlerecommendation

import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import com.google.gson.annotations.SerializedName

/** An order (cart) made for a course through a payment gateway: {"data": cart}. */
class DataCart {
    @SerializedName("orderId") var orderId: String? = null
    @SerializedName("gatewayCode") var gatewayCode: String? = null
    @SerializedName("gatewayOrderId") var gatewayOrderId: String? = null
    @SerializedName("gatewayKey") var gatewayKey: String? = null
    @SerializedName("gatewayNotes") var gatewayNotes: String? = null
    @SerializedName("prefillData") var prefillData: String? = null
    @SerializedName("gatewayConfig") var gatewayConfig: String? = null
    /**
     * Nullable Int, so a missing timeout stays null rather than 0.
     */
    @SerializedName("gatewayTimeout") var gatewayTimeout: Int? = null
    @SerializedName("deepLink") var deepLink: DeeplinkModel? = null

    class Response {
        @SerializedName("data") var data: DataCart? = null
        /** 1: the recommended bundle is offered before paying. */
        @SerializedName("recommendBundle") var recommendBundle: Int? = null
    }
}

package co.valmera.app.data.model.dynamiccards.Fixed

import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import com.google.gson.annotations.SerializedName

/**
 * A fixed card of the home feed, such as the user's subscription: a title and a line under it,
 * and the link that a tap opens. Serializable so that a feed fragment keeps it in its arguments
 * (a subscription card carries no link).
 */
data class FixedModel(
    @SerializedName("title") val title: String? = null,
    @SerializedName("subtitle") val subtitle: String? = null,
    @SerializedName("deeplink") val deeplink: DeeplinkModel? = null
) : java.io.Serializable

package co.valmera.app.data.model.dynamiccards.Fixed

import com.google.gson.annotations.SerializedName

/**
 * A fixed card of the home feed, such as the user's subscription: a title and a line under it.
 * Serializable so that a feed fragment keeps it in its arguments.
 */
data class FixedModel(
    @SerializedName("title") val title: String? = null,
    @SerializedName("subtitle") val subtitle: String? = null
) : java.io.Serializable

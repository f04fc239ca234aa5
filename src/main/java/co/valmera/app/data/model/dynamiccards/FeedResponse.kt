package co.valmera.app.data.model.dynamiccards

import co.valmera.app.data.model.dynamiccards.Fixed.FixedModel
import com.google.gson.annotations.SerializedName

/** The backend's answer with the cards of a home feed (home, grow or store), newest first. */
data class FeedResponse(@SerializedName("data") val data: Data? = null) {
    data class Data(@SerializedName("cards") val cards: ArrayList<FixedModel>? = null)
}

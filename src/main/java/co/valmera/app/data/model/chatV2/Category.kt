package co.valmera.app.data.model.chatV2

import com.google.gson.annotations.SerializedName

/** A chat community category that a user can pick; two categories are equal when their ids are. */
data class Category(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("name") val name: String? = null
) {
    override fun equals(other: Any?): Boolean = other is Category && other.id == id

    override fun hashCode(): Int = id
}

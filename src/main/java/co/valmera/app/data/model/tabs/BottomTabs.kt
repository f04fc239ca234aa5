package co.valmera.app.data.model.tabs

import com.google.gson.annotations.SerializedName

/**
 * One bottom tab of a home screen, as the backend sends it: its title, the screen it opens, the
 * query that screen loads with, and its icons.
 */
data class BottomTabs(
    @SerializedName("name") val name: String? = null,
    @SerializedName("screen") val screen: String? = null,
    @SerializedName("query") val query: String? = null,
    @SerializedName("imageUrl") val imageUrl: String? = null,
    @SerializedName("selectedImageUrl") val selectedImageUrl: String? = null,
    /** 1 shows a "new" badge on the tab. */
    @SerializedName("isNew") val isNew: Int = 0,
    /** 1 shows a dot badge on the tab. */
    @SerializedName("isHighlighted") val isHighlighted: Int? = null,
    /** The store tab shows the store's cards feed instead of the plain store. */
    @SerializedName("hasStoreCards") val hasStoreCards: Boolean = false,
    @SerializedName("showSearchView") val showSearchView: Boolean = false,
    @SerializedName("refTabCategoryId") val refTabCategoryId: Int? = null
)

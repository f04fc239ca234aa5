package co.valmera.app.data.model.base

import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import com.google.gson.annotations.SerializedName

/**
 * An icon of the home's toolbar, as the backend sends it: the icon, where a tap leads, and an
 * optional coach mark that points at it.
 */
data class ToolbarItem(
    @SerializedName("iconUrl") val iconUrl: String? = null,
    @SerializedName("deeplink") val deeplink: DeeplinkModel? = null,
    @SerializedName("coachMark") val coachMark: CoachMark? = null
) {
    /** A hint bubble under the icon with a button; shown on at most visibilityCount days. */
    data class CoachMark(
        @SerializedName("coachMarkText") val coachMarkText: String? = null,
        @SerializedName("ctaText") val ctaText: String? = null,
        @SerializedName("visibilityCount") var visibilityCount: Int? = null
    )
}

/** The backend's answer with the home's toolbar items. */
data class ToolbarItemsResponse(@SerializedName("data") val data: Data? = null) {
    data class Data(@SerializedName("toolbarItems") val toolbarItems: ArrayList<ToolbarItem>? = null)
}

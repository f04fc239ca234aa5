package co.valmera.app.data.model.tabs

import co.valmera.app.data.model.dynamiccards.Fixed.FixedModel
import com.google.gson.annotations.SerializedName

/** The backend's answer with a home screen's bottom tabs and the user's subscription card. */
data class BottomTabsResponse(@SerializedName("data") val data: Data? = null) {
    data class Data(
        @SerializedName("tabs") val tabs: ArrayList<BottomTabs>? = null,
        @SerializedName("subscription") val subscription: FixedModel? = null,
        /** The help line of the grow tab's call button; none when absent. */
        @SerializedName("callHelp") val callHelp: CallHelpModel? = null,
        /** 1 when the signed-in user is a reviewer (an app-store review account). */
        @SerializedName("isReviewer") val isReviewer: Int? = null
    )
}

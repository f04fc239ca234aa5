package co.valmera.app.data.model.tabs

import com.google.gson.annotations.SerializedName

/** The help line that the grow tab's call button dials. */
data class CallHelpModel(
    @SerializedName("mobile") val mobile: String? = null,
    @SerializedName("text") val text: String? = null
)

package co.valmera.app.data.model.common

import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import com.google.gson.annotations.SerializedName

/**
 * A full-screen announcement (roadblock) shown once per category on the home: its picture and
 * where a tap on it leads.
 */
data class InAppRoadblockDataModel(
    @SerializedName("roadblockCategoryId") val roadblockCategoryId: Int? = null,
    @SerializedName("creative") val creative: String? = null,
    @SerializedName("deeplink") val deeplink: DeeplinkModel? = null
)

/** The backend's answer with the roadblocks for the signed-in user. */
data class InAppRoadblockResponse(@SerializedName("data") val data: ArrayList<InAppRoadblockDataModel>? = null)

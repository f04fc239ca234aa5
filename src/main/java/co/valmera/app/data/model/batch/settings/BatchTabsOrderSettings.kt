package co.valmera.app.data.model.batch.settings

import com.google.gson.annotations.SerializedName

/** The tabs of a batch's screen, in the order and with the labels the backend sets. */
class BatchTabsOrderSettings(@SerializedName("data") val data: BatchTabsBaseModel) {

    class BatchTabsBaseModel(@SerializedName("tabs") val tabs: ArrayList<BatchTabsModel>) {

        /** One tab: its kind (AppConstants.TabType), label, place and whether it is shown (0: hidden). */
        class BatchTabsModel(
            @SerializedName("tabId") val tabId: String?,
            @SerializedName("label") val label: String?,
            @SerializedName("order") val order: Int?,
            @SerializedName("isActive") val isActive: Int?
        )
    }
}

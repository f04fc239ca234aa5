package co.valmera.app.data.model.tabs

import com.google.gson.annotations.SerializedName

/** A tab of a screen with typed tabs (the recharge screen's SMS, email and live tabs): its type and title. */
data class StudyMaterialTabModel(
    @SerializedName("type") val type: String? = null,
    @SerializedName("tabName") val tabName: String? = null
)

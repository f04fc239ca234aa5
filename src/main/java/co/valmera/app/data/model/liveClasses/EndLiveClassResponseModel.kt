package co.valmera.app.data.model.liveClasses

import co.valmera.app.ui.common.appSharability.data.AppSharingData

/** The backend's answer to a session's end: what to share after it, if anything. */
data class EndLiveClassResponseModel(val data: Data? = null) {
    data class Data(val shareabilityDialog: AppSharingData? = null)
}

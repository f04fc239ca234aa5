package co.valmera.app.ui.common.appSharability

import co.valmera.app.ui.common.appSharability.data.AppSharingData

/** Told when the user shares an achievement from the share dialog; nothing to do by default. */
interface ShareActionListener {
    fun onAppShared(data: AppSharingData) {}
}

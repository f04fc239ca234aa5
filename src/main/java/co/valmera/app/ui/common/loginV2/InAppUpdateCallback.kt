package co.valmera.app.ui.common.loginV2

import android.app.Activity
import android.content.IntentSender
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import common.FileUtils

/**
 * Starts Play's in-app update when Play reports one: the immediate flow when the update is
 * mandatory, else the flexible one, with request code 70 (the login screen retries a mandatory
 * update that the user left).
 */
class InAppUpdateCallback(
    private val isMandatoryUpdate: Boolean,
    private val activity: Activity
) : OnSuccessListener<AppUpdateInfo> {

    override fun onSuccess(appUpdateInfo: AppUpdateInfo) {
        if (appUpdateInfo.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE) return
        val type = if (isMandatoryUpdate) AppUpdateType.IMMEDIATE else AppUpdateType.FLEXIBLE
        try {
            AppUpdateManagerFactory.create(activity)
                .startUpdateFlowForResult(appUpdateInfo, type, activity, 70)
        } catch (e: IntentSender.SendIntentException) {
            FileUtils.logException(e)
        }
    }
}

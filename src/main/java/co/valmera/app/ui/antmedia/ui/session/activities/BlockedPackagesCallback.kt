/*
 * Decides whether the live session may go on once a harmful-package check reports back. A
 * non-empty list while the scope is still active blocks the session: an analytics event is logged,
 * handleHarmfulApps is called, and the activity's leave dialog is reused to list the apps. Any
 * other case closes that dialog if it is showing and calls proceedWithSession.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.os.Bundle
import co.valmera.app.R
import com.google.firebase.analytics.FirebaseAnalytics
import dialogs.DialogHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import helpers.AppLogger
import utils.HarmfulPackageChecker

class BlockedPackagesCallback(private val scope: CoroutineScope, private val activity: LiveSessionActivity) : HarmfulPackageChecker.HarmfulPackageCallback {

    override fun onHarmfulPackagesFound(harmfulPackageNames: List<String>) {
        // An inactive scope also falls to the else branch, so it proceeds even when packages were
        // found.
        if (scope.isActive && harmfulPackageNames.isNotEmpty()) {
            AppLogger.d("LiveSessionActivity", "onBlockedPackagesFetched: ABORT")
            val mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity)
            val bundle = Bundle().apply {
                // The default separator joins the names, so the list [a, b] is sent as "a, b".
                putString("app_name", harmfulPackageNames.joinToString())
            }
            mFirebaseAnalytics.logEvent("recording", bundle)
            activity.handleHarmfulApps()
            activity.leaveDialog?.run {
                setTitle(R.string.warning)
                DialogHelper.showMessage(this, activity.getString(R.string.please_uninstall_following_apps) + harmfulPackageNames.joinToString("\n"))
            }
        } else {
            AppLogger.d("LiveSessionActivity", "onBlockedPackagesFetched: AFFIRMATIVE")
            activity.leaveDialog?.run { if (isShowing) dismiss() }
            activity.proceedWithSession()
        }
    }
}

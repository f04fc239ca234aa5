/*
 * Handles a harmful-package report for the online player. For a non-empty list while the scope is
 * active, it logs a "recording" analytics event, pauses playback and shows a non-cancelable
 * warning whose OK button finishes the activity. In every other case it only writes a verbose log
 * line.
 */
package co.valmera.app.ui.common.offline.player

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import co.valmera.app.R
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import utils.HarmfulPackageChecker

class OnlineHarmfulAppsCallback(
    private val scope: CoroutineScope,
    private val activity: OnlineExoPlayerActivity,
) : HarmfulPackageChecker.HarmfulPackageCallback {

    companion object {
        /**
         * Dismisses the dialog when present, then finishes the activity.
         */
        private fun onUninstallConfirmed(activity: OnlineExoPlayerActivity, di: DialogInterface?, i: Int) {
            di?.dismiss()
            activity.finish()
        }
    }

    override fun onHarmfulPackagesFound(harmfulPackageNames: List<String>) {
        // Both conditions must hold; a cancelled scope suppresses the dialog even when packages
        // were found.
        if (scope.isActive && harmfulPackageNames.isNotEmpty()) {
            FirebaseAnalytics.getInstance(activity)
                .logEvent(
                    "recording",
                    Bundle().apply {
                        // Comma-joined names, e.g. [a, b] becomes "a, b".
                        putString(
                            "app_name",
                            harmfulPackageNames.joinToString()
                        )
                    }
                )

            activity.pausePlayer()
            // The message is the resource text followed directly by one package name per line;
            // non-cancelable, so only the button closes it.
            AlertDialog.Builder(activity)
                .setTitle(R.string.warning)
                .setMessage(activity.getString(R.string.please_uninstall_following_apps) + harmfulPackageNames.joinToString("\n"))
                .setCancelable(false)
                .setPositiveButton(R.string.okay) { di, i ->
                    onUninstallConfirmed(
                        activity,
                        di,
                        i
                    )
                }
                .show()
        } else {
            // Reached for an empty list and also for an inactive scope, so this line is logged in
            // either case.
            Log.v(OnlineExoPlayerActivity::class.java.simpleName, "No harmful Package Found!")
        }
    }
}

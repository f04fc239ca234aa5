/*
 * Reacts to a report of harmful installed packages by logging an analytics event, pausing playback
 * and showing a blocking warning whose only button finishes the activity. Nothing happens when the
 * list is empty or the given coroutine scope is no longer active.
 */
package co.valmera.app.ui.common.offline.player

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import co.valmera.app.R
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import utils.HarmfulPackageChecker

class HarmfulAppsCallback(
    private val scope: CoroutineScope,
    private val activity: ExoPlayerActivity,
) : HarmfulPackageChecker.HarmfulPackageCallback {

    companion object {
        /**
         * Dismisses the dialog when one is given, then finishes the activity.
         */
        private fun onUninstallConfirmed(activity: ExoPlayerActivity, di: DialogInterface?, i: Int) {
            di?.dismiss()
            activity.finish()
        }
    }

    override fun onHarmfulPackagesFound(harmfulPackageNames: List<String>) {
        // Skipped once the scope is cancelled, and skipped for an empty list.
        if (scope.isActive && harmfulPackageNames.isNotEmpty()) {
            FirebaseAnalytics.getInstance(activity).logEvent(
                "recording",
                Bundle().apply {
                    // Names use the default comma separator, e.g. [a, b] gives "a, b".
                    putString(
                        "app_name",
                        harmfulPackageNames.joinToString()
                    )
                }
            )

            activity.pausePlayer()
            // Not cancelable, so back or outside taps cannot close it; the message is the resource
            // text followed directly by one package name per line.
            AlertDialog.Builder(activity)
                .setTitle(R.string.warning)
                .setMessage(activity.getString(R.string.please_uninstall_following_apps) + harmfulPackageNames.joinToString("\n"))
                .setCancelable(false)
                .setPositiveButton(R.string.okay) { di, i -> onUninstallConfirmed(activity, di, i) }
                .show()
        }
    }
}

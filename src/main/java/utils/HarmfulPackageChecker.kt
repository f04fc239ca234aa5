/*
 * Reports which of the given package names the package manager can look up, keeping their order,
 * and hands that list to the callback before returning.
 */
package utils

import android.content.Context
import android.content.pm.PackageManager

/** Finds which of the given (blocked) packages are installed on the device. */
class HarmfulPackageChecker(private val context: Context) {

    interface HarmfulPackageCallback {
        fun onHarmfulPackagesFound(harmfulPackageNames: List<String>)
    }

    fun checkHarmfulApps(blockedPackages: List<String>?, callback: HarmfulPackageCallback) {
        // A null list counts as empty, so the callback still runs, with an empty list.
        val installed = blockedPackages.orEmpty().filter {
            try {
                context.packageManager.getPackageInfo(it, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }
        callback.onHarmfulPackagesFound(installed)
    }
}

/*
 * Answers whether a package is installed by asking PackageManager for its info; a
 * NameNotFoundException means it is not installed.
 */
package device

import android.content.pm.PackageManager

/** Looks up apps installed on the device. */
object PackageUtils {
    @JvmStatic
    fun isPackageInstalled(packageManager: PackageManager, packageName: String): Boolean =
        try {
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
}

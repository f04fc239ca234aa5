package common

import permissions.PermissionRequest2
import utils.PermissionUtils

/** The app's file and permission helpers. */
object FileUtils {
    @JvmStatic
    fun getPermissionEnums(vararg permissions: String?): Array<PermissionRequest2> =
        PermissionUtils.getPermissionEnums(*permissions)

    @JvmStatic
    fun getPermissionEnumsList(vararg permissions: String): List<PermissionRequest2> =
        PermissionUtils.getPermissionEnumsList(*permissions)

    /** Logs an exception that the app recovers from. */
    @JvmStatic
    fun logException(e: Throwable) {
        android.util.Log.e("FileUtils", "Handled exception", e)
    }
}

package common

import permissions.AppPermission
import utils.PermissionUtils

/** The app's file and permission helpers. */
object FileUtils {
    @JvmStatic
    fun getPermissionEnums(vararg permissions: String?): Array<AppPermission> =
        PermissionUtils.getPermissionEnums(*permissions)

    @JvmStatic
    fun getPermissionEnumsList(vararg permissions: String): List<AppPermission> =
        PermissionUtils.getPermissionEnumsList(*permissions)

    /** Logs an exception that was caught and is not shown to the user. */
    @JvmStatic
    fun logException(e: Throwable?) {
        android.util.Log.e("FileUtils", "Caught exception", e)
    }
}

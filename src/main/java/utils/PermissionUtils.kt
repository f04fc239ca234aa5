package utils

import permissions.PermissionRequest2

/** Builds permission requests from Android permission names. */
object PermissionUtils {
    /** One request for each permission given. */
    @JvmStatic
    fun getPermissionEnums(vararg permissions: String?): Array<PermissionRequest2> =
        permissions.filterNotNull().map { PermissionRequest2(0, arrayOf(it)) }.toTypedArray()

    @JvmStatic
    fun getPermissionEnumsList(vararg permissions: String): List<PermissionRequest2> =
        getPermissionEnums(*permissions).toList()
}

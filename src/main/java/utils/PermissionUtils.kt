package utils

import permissions.AppPermission

/** Turns Android permission names into the app's permissions. */
object PermissionUtils {
    /** The app's permission for each name given, in order; names the app does not ask for are left out. */
    @JvmStatic
    fun getPermissionEnums(vararg permissions: String?): Array<AppPermission> =
        permissions.mapNotNull { name -> AppPermission.values().firstOrNull { it.toString() == name } }.toTypedArray()

    @JvmStatic
    fun getPermissionEnumsList(vararg permissions: String): List<AppPermission> =
        getPermissionEnums(*permissions).toList()
}

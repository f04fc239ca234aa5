package utils

import permissions.AppPermission

/**
 * A screen's request for runtime permissions, made with a request code, and then its result: the
 * granted, denied and permanently denied permissions. Each request code that a screen handles has
 * its own type (BaseActivity.createPermissionAction picks it); those send the user to the app's
 * settings after repeated permanent denials, a DefaultPermissionRequest does not.
 */
open class PermissionUseCase(val requestCode: Int, val permissions: MutableList<AppPermission>) {

    var grantedPermissions: ArrayList<AppPermission> = ArrayList()
    var deniedPermissions: ArrayList<AppPermission> = ArrayList()
    var permanentlyDenied: ArrayList<AppPermission> = ArrayList()
    /** Some permission was refused with no rationale left to show (blocked by the user). */
    var hasMissingPermissions: Boolean = false
    var allGranted: Boolean = false

    /** Every permission asked for was granted. */
    fun isGranted(): Boolean = allGranted

    /** Whether a blocked permission of this request sends the user to the app's settings. */
    open fun shouldShowSettings(): Boolean = true

    class Request1001(requestCode: Int, permissions: MutableList<AppPermission>) : PermissionUseCase(requestCode, permissions)
    class Request1002(requestCode: Int, permissions: MutableList<AppPermission>) : PermissionUseCase(requestCode, permissions)
    class Request1003(requestCode: Int, permissions: MutableList<AppPermission>) : PermissionUseCase(requestCode, permissions)
    class Request1005(requestCode: Int, permissions: MutableList<AppPermission>) : PermissionUseCase(requestCode, permissions)
    class Request1006(requestCode: Int, permissions: MutableList<AppPermission>) : PermissionUseCase(requestCode, permissions)
    class Request1007(requestCode: Int, permissions: MutableList<AppPermission>) : PermissionUseCase(requestCode, permissions)
    /** Camera and storage, to take a picture (1014). */
    class CameraStoragePermissionRequest(requestCode: Int, permissions: MutableList<AppPermission>) : PermissionUseCase(requestCode, permissions)
    /** Storage, to pick a file (1015). */
    class StoragePermissionRequest(requestCode: Int, permissions: MutableList<AppPermission>) : PermissionUseCase(requestCode, permissions)
    /** Microphone (with storage), to record audio (1016). */
    class MicrophonePermissionRequest(requestCode: Int, permissions: MutableList<AppPermission>) : PermissionUseCase(requestCode, permissions)
    /** Storage and camera, to pick photos (1017). */
    class PhotosRequest(requestId: Int, items: MutableList<AppPermission>) : PermissionUseCase(requestId, items)
    /** Storage, to pick documents (1018). */
    class DocumentsRequest(requestId: Int, items: MutableList<AppPermission>) : PermissionUseCase(requestId, items)
    class Request1019(requestCode: Int, permissions: MutableList<AppPermission>) : PermissionUseCase(requestCode, permissions)
    /** Storage and camera, to take a photo (1020). */
    class CameraRequest(requestId: Int, items: MutableList<AppPermission>) : PermissionUseCase(requestId, items)
    /** Shared by request codes 1021 to 1024. */
    class Request1021(requestCode: Int, permissions: MutableList<AppPermission>) : PermissionUseCase(requestCode, permissions)
    class Request1025(requestCode: Int, permissions: MutableList<AppPermission>) : PermissionUseCase(requestCode, permissions)
    class Request1026(requestCode: Int, permissions: MutableList<AppPermission>) : PermissionUseCase(requestCode, permissions)
    class Request1027(requestCode: Int, permissions: MutableList<AppPermission>) : PermissionUseCase(requestCode, permissions)
    /** Storage, to install an app update from the settings screen (1028). */
    class StoragePermissionUseCase(requestCode: Int, permissions: MutableList<AppPermission>) : PermissionUseCase(requestCode, permissions)

    /** A request with no handling of its own: it never sends the user to the settings. */
    class DefaultPermissionRequest(requestCode: Int, permissions: MutableList<AppPermission>) : PermissionUseCase(requestCode, permissions) {
        override fun shouldShowSettings(): Boolean = false
    }
}

package permissions

/** A request for runtime permissions: the code it is made with and the permissions it asks for. */
open class PermissionRequest2(val requestCode: Int, val permissions: Array<String>) {

    /** A request that is answered as a whole, with no handling of its own. */
    class DefaultPermissionRequest(requestCode: Int, permissions: Array<String>) :
        PermissionRequest2(requestCode, permissions)
}

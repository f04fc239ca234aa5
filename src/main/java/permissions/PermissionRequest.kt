package permissions

/** A permission that a batch tab asks about, and whether the app holds it. */
data class PermissionRequest(val permission: String, val granted: Boolean)

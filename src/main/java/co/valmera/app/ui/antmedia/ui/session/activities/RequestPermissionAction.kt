/*
 * Requests the stored permission and request code, but only when the activity's no-argument
 * isPermissionGranted check returns false.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

class RequestPermissionAction(
    private val activity: LiveSessionActivity,
    private val permission: String,
    private val requestCode: Int
) : () -> Unit {
    override fun invoke() {
        if (!activity.isPermissionGranted())
            activity.requestPermission(permission, requestCode, 108)
    }
}

/*
 * Same as the first request: the permission is requested again only while the activity's
 * isPermissionGranted check returns false.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

class RequestPermissionRetryAction(
    private val activity: LiveSessionActivity,
    private val permission: String,
    private val requestCode: Int
) : () -> Unit {
    override fun invoke() {
        if (!activity.isPermissionGranted())
            activity.requestPermission(permission, requestCode,108)
    }
}

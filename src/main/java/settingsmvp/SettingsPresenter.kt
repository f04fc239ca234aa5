package settingsmvp

import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import mvp.DetachablePresenter
import permissions.AppPermission

/** The settings screen's presenter: the user's settings, the APK update switch and signing out. */
interface SettingsPresenter<V : SettingsView> : DetachablePresenter<V> {
    fun loadSettings(refresh: Boolean)
    fun logout()
    fun setLoggedIn(loggedIn: Boolean)
    fun getUserType(): Int
    fun isOrgAdmin(): Boolean
    fun canManageUsers(): Boolean
    fun isLoginToggleEnabled(): Boolean
    fun setLoginToggleEnabled(enabled: Boolean)
    fun getApkToggleState(): Int
    fun setApkToggleEnabled(enabled: Boolean)
    fun getCustomGradingState(): Int
    fun isAutoDownloadEnabled(): Boolean
    fun setAutoDownloadEnabled(enabled: Boolean)
    fun isPipEnabled(): Boolean
    fun setPipEnabled(enabled: Boolean)
    fun isNotificationSoundEnabled(): Boolean
    fun setNotificationSoundEnabled(enabled: Boolean)
    fun isNotificationVibrationEnabled(): Boolean
    fun setNotificationVibrationEnabled(enabled: Boolean)
    fun getLoadedOrganizationDetails(): OrganizationDetails?
    /** The app's permissions of the given Android permission names, for a permission request. */
    fun getPermissions(vararg permissions: String): MutableList<AppPermission>
}

package settingsmvp

import mvp.BaseMvpView

/** The settings screen as its presenter sees it. */
interface SettingsView : BaseMvpView {
    /** The settings are loaded (or could not be): the screen binds them. */
    fun onSessionRefresh()
    fun updateAutoDownloadState()
    fun updateLoginState()
    /** The APK-update state changed. */
    fun updateInvalidState()
    /** Fresh organisation details are loaded (getLoadedOrganizationDetails). */
    fun onOrganizationLoaded()
    /** The user is signed out on the backend; the screen drops its session state. */
    fun signOutUser()
}

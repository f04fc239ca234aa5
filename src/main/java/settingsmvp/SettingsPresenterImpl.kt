/*
 * Once a session exists, loadSettings fetches the account settings on the io scheduler and handles
 * them on the ui scheduler. storeSettings copies them into the data manager, and the getters read
 * them back from there. Each account toggle sends a one-property JSON body through updateSettings,
 * which stores the returned settings and then runs a view callback. Device-only settings are
 * written straight to the data manager without a request. Every request's subscription goes into
 * the shared compositeDisposable, and every view call after a response is guarded by hasView.
 */
package settingsmvp

import api.ApiService
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.base.UserSettingsModel
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.JsonObject
import constants.AppConstants
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject
import permissions.AppPermission

/**
 * Keeps the device settings in the data manager and the account settings (login toggle, APK
 * update, custom grading) on the backend; signs out on the backend before clearing the session.
 */
class SettingsPresenterImpl<V : SettingsView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable), SettingsPresenter<V> {

    /**
     * Set only after a successful organisation request, and null until then; it can stay null when
     * the response has no details; the view reads it after onOrganizationLoaded.
     */
    private var loadedOrganizationDetails: OrganizationDetails? = null

    /** The screen is bound whether the load worked or not (with what is stored). */
    override fun loadSettings(refresh: Boolean) {
        // Without a session no request is made, and the screen binds at once from the stored
        // values.
        if (!isLoggedIn()) {
            mvpView.onSessionRefresh()
            return
        }
        // The spinner is shown only on an explicit refresh, but hideLoading runs in both outcomes
        // either way.
        if (refresh) mvpView.showLoading()
        compositeDisposable.add(getDataManager().userSettings(getDataManager().getAccessToken())
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                storeSettings(response.data)
                // The settings are stored even when the view has gone, so the next getter call
                // sees the fresh values.
                if (hasView()) {
                    mvpView.hideLoading()
                    mvpView.onSessionRefresh()
                }
            }, { throwable ->
                if (hasView()) {
                    mvpView.hideLoading()
                    mvpView.onSessionRefresh()
                    // The safe cast hands handleError null when the error is not a
                    // RetrofitException.
                    handleError(throwable as? RetrofitException, null, null)
                }
            }))
    }

    /**
     * Null data leaves every stored value as it was; otherwise these four fields overwrite the
     * stored ones.
     */
    private fun storeSettings(settings: UserSettingsModel.UserSettings?) {
        if (settings == null) return
        val manager = getDataManager()
        manager.setLoginToggleState(settings.loginToggle)
        manager.setApkToggleState(settings.apkUpdate)
        manager.setCustomGradingState(settings.customGrading)
        manager.setLatestApkVersionCode(settings.latestApkVersionCode)
    }

    /**
     * onDone runs after success and after failure, as long as a view is attached; on failure
     * nothing is stored, so the callback re-reads the previous state.
     */
    private fun updateSettings(body: JsonObject, onDone: () -> Unit) {
        compositeDisposable.add(getDataManager().updateUserSettings(getDataManager().getAccessToken(), body)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                storeSettings(response.data)
                if (hasView()) onDone()
            }, { throwable ->
                if (hasView()) {
                    onDone()
                    handleError(throwable as? RetrofitException, null, null)
                }
            }))
    }

    /** Signs out on the backend; the local sign-out follows whether that call worked or not. */
    override fun logout() {
        // Both callbacks lead to signOutLocally, so a failed backend call still signs the user out
        // on the device.
        compositeDisposable.add(getDataManager().logoutUser(getDataManager().getAccessToken())
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ signOutLocally() }, { signOutLocally() }))
    }

    private fun signOutLocally() {
        // With no view attached, none of the local sign-out steps run.
        if (!hasView()) return
        mvpView.signOutUser()
        logout(false)
    }

    override fun setLoggedIn(loggedIn: Boolean) {
        // The application-wide flag and the stored mode are set together so that they agree.
        ValmeraApplication.isLoggedIn = loggedIn
        getDataManager().setLoggedInMode(
            if (loggedIn) AppConstants.LoggedInMode.MODE_LOGGED_IN else AppConstants.LoggedInMode.MODE_LOGGED_OUT
        )
    }

    override fun getUserType(): Int = getDataManager().getUserType()

    /**
     * True for an admin or an owner.
     */
    override fun isOrgAdmin(): Boolean = getDataManager().isAdmin() || getDataManager().isOwner()

    /** Only the owner manages the registered users. */
    override fun canManageUsers(): Boolean = getDataManager().isOwner()

    /**
     * Any stored value other than YES, such as NO or an unset value, counts as off.
     */
    override fun isLoginToggleEnabled(): Boolean = getDataManager().getLoginToggleState() == AppConstants.YesNo.YES.value

    override fun setLoginToggleEnabled(enabled: Boolean) {
        val body = JsonObject()
        // The body carries only this property, e.g. {"loginToggle": YES.value}.
        body.addProperty("loginToggle", if (enabled) AppConstants.YesNo.YES.value else AppConstants.YesNo.NO.value)
        updateSettings(body) { mvpView.updateLoginState() }
    }

    override fun getApkToggleState(): Int = getDataManager().getApkToggleState()

    /** Turning APK updates on also loads the organisation's latest APK details. */
    override fun setApkToggleEnabled(enabled: Boolean) {
        val body = JsonObject()
        body.addProperty("apkUpdate", if (enabled) AppConstants.YesNo.YES.value else AppConstants.YesNo.NO.value)
        updateSettings(body) {
            mvpView.updateInvalidState()
            // This re-reads the stored state: after success it is the backend's answer, and after
            // failure it is the old value. The organisation therefore loads only when the user
            // turned updates on and the stored state is YES.
            if (enabled && getApkToggleState() == AppConstants.YesNo.YES.value) loadOrganization()
        }
    }

    private fun loadOrganization() {
        compositeDisposable.add(getDataManager().requestOrgDetails(getDataManager().getAccessToken())
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                val details = response.orgDetailsData?.organizationDetails
                // The details are saved to the data manager and kept in the field before the view
                // is told.
                saveOrganizationDetails(details)
                loadedOrganizationDetails = details
                if (hasView()) mvpView.onOrganizationLoaded()
            }, { throwable ->
                if (hasView()) handleError(throwable as? RetrofitException, null, null)
            }))
    }

    override fun getLoadedOrganizationDetails(): OrganizationDetails? = loadedOrganizationDetails

    override fun getCustomGradingState(): Int = getDataManager().getCustomGradingState()

    override fun isAutoDownloadEnabled(): Boolean = getDataManager().isAutoDownloadEnabled()

    override fun setAutoDownloadEnabled(enabled: Boolean) {
        getDataManager().setAutoDownloadEnabled(enabled)
        // The change is local only; the view is told at once, with no request.
        mvpView.updateAutoDownloadState()
    }

    override fun isPipEnabled(): Boolean = getDataManager().isPipEnabled()

    override fun setPipEnabled(enabled: Boolean) = getDataManager().setPipEnabled(enabled)

    override fun isNotificationSoundEnabled(): Boolean = getDataManager().isNotificationSoundEnabled()

    override fun setNotificationSoundEnabled(enabled: Boolean) = getDataManager().setNotificationSoundEnabled(enabled)

    override fun isNotificationVibrationEnabled(): Boolean = getDataManager().isNotificationVibrationEnabled()

    override fun setNotificationVibrationEnabled(enabled: Boolean) =
        getDataManager().setNotificationVibrationEnabled(enabled)

    /**
     * Names are matched against each AppPermission's toString. Unknown names are dropped,
     * duplicates give one entry, and the order follows AppPermission.values() rather than the
     * arguments.
     */
    override fun getPermissions(vararg permissions: String): MutableList<AppPermission> =
        AppPermission.values().filter { it.toString() in permissions }.toMutableList()
}

/*
 * Shows the settings screen: switches, links, sign-out, account actions and the in-app APK update
 * flow, all backed by SettingsPresenter. onCreate injects and attaches the presenter, then either
 * signs out at once when started with LOG_OUT or asks the presenter to load settings. Views are
 * bound in bindViews, which runs only through onSessionRefresh; the presenter later calls the
 * update and state callbacks to sync individual switches. The update path runs from the
 * check-update label to startUpdateCheck, then through the storage permission and unknown-sources
 * checks to UpdateManager.downloadAndInstall.
 */
package co.valmera.app.ui.common.settings

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import co.valmera.app.ValmeraApplication
import co.valmera.app.ValmeraBuildInfo
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.customgrading.CustomGradingActivity
import co.valmera.app.ui.tutor.deleteuser.DeleteUserActivity
import drawerbase.DrawerBaseActivity
import javax.inject.Inject
import helpers.PermissionHelper
import utils.PermissionUseCase
import utils.FileUtils
import utils.ClickListener
import dialogs.ConfirmationDialog
import dialogs.ConfirmDialog
import databinding.SettingsBinding
import settingsmvp.SettingsView
import settingsmvp.SettingsPresenter
import analytics.Analytics
import utils.ViewUtils
import helpers.AppInfo
import constants.AppConstants.PersonType
import constants.AppConstants.YesNo
import utilities.DeeplinkNavigator
import dialogcallbacks.ActionCallback
import updater.UpdateManager
import drawer.DrawerListener
import drawer.DrawerHelper

class SettingsActivity : BaseActivity(), SettingsView, DrawerListener{

    private lateinit var binding : SettingsBinding

    @Inject
    lateinit var presenter: SettingsPresenter<SettingsView>

    private lateinit var signOutDialog: ConfirmationDialog

    private var drawer: DrawerHelper? = null

    /**
     * Registered as a field initializer because the Activity Result API needs registration before
     * the activity is started. It returns from the unknown-sources settings screen; only RESULT_OK
     * starts the download, using the data manager's APK version and URL and the current drawer,
     * which stays null if startUpdateCheck never ran.
     */
    private val settingsLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                UpdateManager.downloadAndInstall(
                    presenter.getDataManager().getLatestApkVersion(),
                    presenter.getDataManager().getApkUrl(),
                    drawer,
                    this,
                    this
                )
            }
        }

    /**
     * Setting isChecked fires the switch's listener once bindViews has attached it, so the value
     * read here is written back to the presenter.
     */
    override fun updateAutoDownloadState() {
        binding.switchAutoDownload.isChecked = presenter.isAutoDownloadEnabled()
    }

    override fun onSessionRefresh() {
        bindViews()
    }

    override fun showUpdateLabel() {
        binding.tvCheckUpdate.text = getString(R.string.update)
    }

    /**
     * The presenter must be injected and attached before anything below calls it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = SettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        initPresenter()
        // With LOG_OUT only the signing-out overlay is shown and the method returns early, so
        // loadSettings is never called.
        if (intent.hasExtra(LOG_OUT)) {
            binding.layoutSigningOut.visibility = View.VISIBLE
            presenter.logout()
            return
        } else {
            binding.layoutSigningOut.visibility = View.GONE
        }
        // Guests get a login button in place of sign-out; its click listener is set only on this
        // branch.
        if (presenter.isGuest()) {
            binding.btnGuestLogin.visibility = View.VISIBLE
            binding.tvSignOut.visibility = View.GONE
            binding.btnGuestLogin.setOnClickListener { onGuestLoginClick() }
        } else {
            binding.btnGuestLogin.visibility = View.GONE
            binding.tvSignOut.visibility = View.VISIBLE
        }
        presenter.loadSettings(true)
    }

    /**
     * Detaches the presenter before the activity is torn down so it stops calling back into this
     * view.
     */
    override fun onDestroy() {
        presenter.onDetach()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow (android.R.id.home) behaves like the back button.
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * inject must run first: presenter is lateinit and onAttach would throw if it were still
     * unset.
     */
    private fun initPresenter() {
        activityComponent.inject(this)
        presenter.onAttach(this)
    }

    /**
     * Can run more than once; each run rebuilds the sign-out dialog and replaces every listener.
     * Checked states are set before listeners are attached, so the first bind writes nothing back,
     * while a later bind still has the previous listeners attached when the values are set.
     */
    private fun bindViews() {
        setupToolbar()
        setupSignOutDialog()

        binding.switchLogin.isChecked = presenter.isLoginToggleEnabled()
        binding.switchAutoDownload.isChecked = presenter.isAutoDownloadEnabled()
        // The APK switch is checked only for YES; any other state leaves it off.
        binding.switchApkUpdate.isChecked = presenter.getApkToggleState() == YesNo.YES.value
        binding.switchPip.isChecked = presenter.isPipEnabled()

        binding.tvCustomGrading.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_navigate_next_black, 0)
        binding.switchLogin.setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean -> setLoginToggle(buttonView, isChecked) }
        // The auto-download switch is wired to setPipToggle, which stores the auto-download
        // setting, and the PiP switch to setTopAutoToggle, which stores the PiP setting.
        binding.switchAutoDownload.setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean -> setPipToggle(buttonView, isChecked) }
        binding.switchApkUpdate.setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean -> setApkToggle(buttonView, isChecked) }
        binding.switchPip.setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean -> setTopAutoToggle(buttonView, isChecked) }

        binding.tvVersionName.text = String.format(getString(R.string.version_name), AppInfo.getVersionName())

        // An INVALID APK state hides the switch entirely.
        if (presenter.getApkToggleState() == YesNo.INVALID.value) {
            binding.switchApkUpdate.visibility = View.GONE
        } else {
            binding.switchApkUpdate.visibility = View.VISIBLE
        }

        // Custom grading is offered only to a logged-in org admin whose custom grading state is
        // NO.
        if (presenter.isLoggedIn() && presenter.isOrgAdmin() && presenter.getCustomGradingState() == YesNo.NO.value) {
            binding.tvCustomGrading.visibility = View.VISIBLE
        } else {
            binding.tvCustomGrading.visibility = View.GONE
        }

        // Picture-in-picture needs API 26 and a device that reports the feature; otherwise the
        // switch is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE))
            binding.switchPip.visibility = View.VISIBLE
        else
            binding.switchPip.visibility = View.GONE

        // From API 26 sound and vibration belong to notification channels, so a link to system
        // settings replaces the two in-app switches, which are bound only on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            binding.tvNotificationSettings.visibility = View.VISIBLE
            binding.switchNotificationSound.visibility = View.GONE
            binding.switchNotificationVibration.visibility = View.GONE
        } else {
            binding.tvNotificationSettings.visibility = View.GONE
            binding.switchNotificationSound.visibility = View.VISIBLE
            binding.switchNotificationVibration.visibility = View.VISIBLE
            binding.switchNotificationSound.isChecked = presenter.isNotificationSoundEnabled()
            binding.switchNotificationVibration.isChecked = presenter.isNotificationVibrationEnabled()
            binding.switchNotificationSound.setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean -> setSecondaryToggle(buttonView, isChecked) }
            binding.switchNotificationVibration.setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean -> setTertiaryToggle(buttonView, isChecked) }
        }

        // The same admin check guards the click in onDeleteAccountAction. Users who can manage
        // users see this row relabelled as the users entry.
        if (presenter.isLoggedIn() && presenter.isOrgAdmin()) {
            binding.layoutDeleteAccount.visibility = View.VISIBLE
            binding.dividerDeleteAccount.visibility = View.VISIBLE

            if (presenter.canManageUsers()) {
                binding.ivDeleteAccount.setImageResource(R.drawable.ic_user)
                binding.tvDeleteAccount.setText(R.string.reg_users)
            }
        } else {
            binding.layoutDeleteAccount.visibility = View.GONE
            binding.dividerDeleteAccount.visibility = View.GONE
        }

        // Opening build info needs a non-null view and PermissionHelper.canShowBuildInfo to return
        // true.
        binding.tvVersionName.setOnClickListener(object : ClickListener() {
            override fun onViewClick(view: View?) {
                if (view == null) return
                if (!PermissionHelper.canShowBuildInfo(application)) return
                startActivity(Intent(this@SettingsActivity, ValmeraBuildInfo::class.java))
            }
        })

        binding.tvNotificationSettings.setOnClickListener { onNotificationSettingsClick() }
        binding.tvPrivacyPolicy.setOnClickListener { onPrivacyPolicyClick() }
        binding.tvCustomGrading.setOnClickListener { onCustomGradingClick() }
        binding.layoutDeleteAccount.setOnClickListener { onDeleteAccountAction() }
        binding.tvShareApp.setOnClickListener { shareApp() }
        binding.tvRateApp.setOnClickListener { openAppLink() }
        binding.tvSignOut.setOnClickListener { showSignOutDialog() }
        binding.switchAnalytics.isChecked = presenter.getDataManager().isAnalyticsEnabled()
        binding.switchAnalytics.setOnCheckedChangeListener { buttonView, isChecked ->  setAnalyticsToggle(buttonView, isChecked)  }

        // The label first reads "checking"; it falls back to "up to date" unless the is_apk
        // resource is true, the latest APK version is newer than the installed one and an APK URL
        // is present.
        binding.tvCheckUpdate.setOnClickListener {
            binding.tvCheckUpdate.text = getString(R.string.checking_dot)

            if (!ViewUtils.stringToBoolean(getString(R.string.is_apk))
                || !ViewUtils.isTrue(UpdateManager.isNewerVersion(presenter.getDataManager().getLatestApkVersion(), AppInfo.getVersionName()))
                || !ViewUtils.hasValue(presenter.getDataManager().getApkUrl()
                )
            ) {
                binding.tvCheckUpdate.text = getString(R.string.up_to_date)
                return@setOnClickListener
            }
            // Update the app
            startUpdateCheck(presenter.getDataManager().getLatestApkVersionCode())
        }

        binding.tvAppVersion.text = getString(R.string.app_version_with_version, AppInfo.getVersionName())
        // Store options, the update row and the analytics switch all depend on the same is_apk
        // resource, so APK builds hide the store links.
        if (ViewUtils.stringToBoolean(getString(R.string.is_apk))) binding.layoutStoreOptions.visibility = View.GONE
        binding.layoutCheckUpdate.visibility = ViewUtils.toVisibility(ViewUtils.stringToBoolean(getString(R.string.is_apk)))
        binding.switchAnalytics.visibility = ViewUtils.toVisibility(ViewUtils.stringToBoolean(getString(R.string.is_apk)))
        binding.tvTermsOfUse.setOnClickListener { FileUtils.openUrl(this@SettingsActivity, "https://terms.example/termsOfUse.html") }
    }

    private fun setAnalyticsToggle(buttonView: CompoundButton?, isChecked: Boolean) {
        presenter.getDataManager().setAnalyticsEnabled(isChecked)
    }

    private fun setTopAutoToggle(buttonView: CompoundButton?, isChecked: Boolean) {
        presenter.setPipEnabled(isChecked)
    }

    private fun setSecondaryToggle(buttonView: CompoundButton?, isChecked: Boolean) {
        presenter.setNotificationSoundEnabled(isChecked)
    }

    private fun setTertiaryToggle(buttonView: CompoundButton?, isChecked: Boolean) {
        presenter.setNotificationVibrationEnabled(isChecked)
    }

    /**
     * Only turning the switch on is stored; unchecking it writes nothing to the presenter.
     */
    private fun setApkToggle(buttonView: CompoundButton?, isChecked: Boolean) {
        if (isChecked) {
            presenter.setApkToggleEnabled(isChecked)
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(R.string.settings)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun setLoginToggle(buttonView: CompoundButton?, checked: Boolean) {
        presenter.setLoginToggleEnabled(checked)
    }

    private fun setPipToggle(buttonView: CompoundButton?, isChecked: Boolean) {
        presenter.setAutoDownloadEnabled(isChecked)
    }

    /**
     * The latest APK version code is passed in as size. The helper is kept in drawer so both
     * download paths can pass it to downloadAndInstall.
     */
    private fun startUpdateCheck(size: Int) {
        drawer = UpdateManager.createUpdateHelper(
            size,
            this,
            this,
            false
        )
        drawer?.start(
            DrawerBaseActivity::class.java.name,
            this
        )
    }

    private fun onCustomGradingClick() {
        openCustomGrading()
    }

    private fun openCustomGrading() {
        startActivity(Intent(this@SettingsActivity, CustomGradingActivity::class.java))
    }

    /**
     * The shared text joins app name, colon, link header and package name with no separators.
     * resolveActivity guards against an ActivityNotFoundException when no app handles the intent.
     */
    private fun shareApp() {
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.putExtra(
            Intent.EXTRA_TEXT,
            getString(R.string.app_name) + getString(R.string.app_colon) + getString(R.string.app_link_header) + packageName
        )
        sharingIntent.type = "text/plain"
        if (sharingIntent.resolveActivity(packageManager) != null) {
            startActivity(sharingIntent)
        }
    }

    /**
     * Opens the same link-header-plus-package address as shareApp, and only if some app can handle
     * it.
     */
    private fun openAppLink() {
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(getString(R.string.app_link_header) + packageName)
        )
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        }
    }

    /**
     * Navigates as a GUEST with a fixed login/registration screen and level parameter.
     */
    private fun onGuestLoginClick() {
        val deepLinkModel = DeeplinkModel()
        deepLinkModel.screen = "UTIL_LOGIN_REGISTRATION"
        deepLinkModel.paramOne = "level_0"
        DeeplinkNavigator.navigate(this@SettingsActivity, deepLinkModel, PersonType.GUEST.value)
    }


    /**
     * If showing the dialog throws, for example after state has been saved, the user is signed out
     * without confirmation.
     */
    private fun showSignOutDialog() {
        try {
            signOutDialog.show(supportFragmentManager, ConfirmationDialog.TAG)
        } catch (e: Exception) {
            presenter.logout()
            e.printStackTrace()
        }
    }

    private fun onNotificationSettingsClick() {
        showNotificationSettings()
    }

    private fun onPrivacyPolicyClick() {
        openPrivacyPolicy()
    }

    /**
     * The positive button opens this package's notification channel settings; the negative button
     * does nothing.
     */
    private fun showNotificationSettings() {
        val dialog = ConfirmDialog(this,
            3,
            R.drawable.ic_notification_popup,
            getString(R.string.notification_settings),
            getString(R.string.you_can_change_sound_and_vibration_settings),
            getString(R.string.goto_settings_caps),
            object : ConfirmDialog.ConfirmDialogListener {
                override fun onNegativeClick(tag: Int) {

                }

                override fun onPositiveClick(tag: Int) {
                    val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                        .putExtra(Settings.EXTRA_CHANNEL_ID, "co.valmera.tch.notifications_default");
                    startActivity(intent)
                }
            }, false, "", true)
        dialog.show()
    }

    override fun updateInvalidState() {
        binding.switchApkUpdate.isChecked = presenter.getApkToggleState() == YesNo.YES.value
    }

    /**
     * Does nothing when the presenter has no loaded organization details.
     */
    override fun onOrganizationLoaded() {
        presenter.getLoadedOrganizationDetails()?.let {
            requestStoragePermission(it)
        }
    }

    /**
     * When the permission is missing, the result arrives in handlePermissionResult, which re-reads
     * the details from the presenter instead of using this argument.
     */
    fun requestStoragePermission(organizationDetails: OrganizationDetails) {
        if (isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showUnknownSourcesDialog(organizationDetails)
        } else {
            // 1028 is the request code of the storage permission
            requestPermissions(
                PermissionUseCase.StoragePermissionUseCase(1028,
                    presenter.getPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)))
        }
    }

    /**
     * A denied storage permission ends the update flow with a toast. super is called for every use
     * case, this one included.
     */
    override fun handlePermissionResult(permissionUseCase: PermissionUseCase) {
        if (permissionUseCase is PermissionUseCase.StoragePermissionUseCase) {
            if (permissionUseCase.isGranted()) {
                presenter.getOrganizationDetails()?.let {
                    showUnknownSourcesDialog(it)
                }
            } else {
                showToast(getString(R.string.storage_permission_required))
            }
        }
        super.handlePermissionResult(permissionUseCase)
    }

    /**
     * Users who can manage users go to DeleteUserActivity; other admins go to the organization's
     * help-and-support deeplink, and nothing happens when it is absent.
     */
    private fun onDeleteAccountAction() {
        if (presenter.isLoggedIn() && presenter.isOrgAdmin()) {
            if (presenter.canManageUsers()) {
                startActivity(Intent(this, DeleteUserActivity::class.java))
            } else {
                openHelpAndSupport()
            }
        }
    }

    private fun openHelpAndSupport() {
        presenter.getOrganizationDetails()?.helpAndSupport?.deeplink?.let {
            DeeplinkNavigator.navigate(this, it,
                presenter.getUserType())
        }
    }

    override fun updateLoginState() {
        binding.switchLogin.isChecked = presenter.isLoginToggleEnabled()
    }

    /**
     * Resets the application's network repository before marking the user logged out.
     */
    override fun signOutUser() {
        val application = application as ValmeraApplication
        application.networkRepository.reset()
        presenter.setLoggedIn(false)
    }

    /**
     * The message is "sign out from" plus the app name and " ?". Confirming logs an analytics
     * event, starts logout through the presenter and dismisses the dialog.
     */
    private fun setupSignOutDialog() {
        val negativeTag = getString(R.string.cancel)
        val positiveTag = getString(R.string.sign_out)
        val message: String = (getString(R.string.sign_out_from)
                + getString(R.string.app_name) + " ?")
        signOutDialog = ConfirmationDialog.newInstance(negativeTag, positiveTag, message, null)
        signOutDialog.setCallback(object : ActionCallback {
            override fun onPositiveClick() {
                showToast(getString(R.string.signing_out))
                Analytics.logEvent("user_signout", HashMap(), this@SettingsActivity)
                presenter.logout()
                signOutDialog.dismiss()
            }
            override fun onNegativeClick() {
                signOutDialog.dismiss()
            }
        })
    }

    fun openPrivacyPolicy() {
        // Uses the organization's privacy policy URL when present and otherwise a fixed default.
        val url = presenter.getOrganizationDetails()?.privacyPolicyUrl ?:"https://privacy-policy.example"
        FileUtils.openUrl(this@SettingsActivity, url)
    }

    /**
     * If unknown apps cannot be installed yet, the dialog sends the user to system settings
     * through settingsLauncher; otherwise the download starts at once with this organization's APK
     * version and URL.
     */
    private fun showUnknownSourcesDialog(organizationDetails: OrganizationDetails) {
        val unknownSourcesDialog = AlertDialog.Builder(this)
            .setCancelable(true)
            .setMessage(getString(R.string.enable_install_unknown_sources))
            .setPositiveButton(getString(R.string.settings_caps)) { _: DialogInterface?, _: Int ->
                val unknownSourceIntent: Intent
                // Below API 26 there is no per-app screen, so the general security settings open
                // instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    unknownSourceIntent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                    // On API 26 and above the package URI points the screen at this app's
                    // install permission.
                    unknownSourceIntent.data = Uri.parse("package:$packageName")
                } else {
                    unknownSourceIntent =
                        Intent(Settings.ACTION_SECURITY_SETTINGS)
                }
                settingsLauncher.launch(unknownSourceIntent)
            }.create()
        unknownSourcesDialog.setOnCancelListener { dialog: DialogInterface ->
            dialog.dismiss()
        }
        if (!UpdateManager.canInstallUnknownApps()) {
            unknownSourcesDialog.show()
        } else {
            UpdateManager.downloadAndInstall(
                organizationDetails.latestApkVersion, organizationDetails.apkURL,
                drawer, this, this
            )
        }
    }

    companion object {
        /**
         * Intent extra key; onCreate only checks that it is present and never reads its value.
         */
        const val LOG_OUT = "PARAM_LOG_OUT"
    }
}

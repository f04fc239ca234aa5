/*
 * Runs the login landing screen, which either sends a signed-in user on to the home screen for
 * their role or offers login by mobile number, email, Truecaller, WhatsApp through OTPless, a
 * guest option or a saved account. onCreate reads launch extras, wires view-model observers, sets
 * up the SDKs and then either fetches organisation settings or calls setupScreen directly. When
 * the settings fetch succeeds, the observer calls setupScreen as well. setupScreen copies cached
 * settings into the flag fields, wires the views and, for ACTION_VIEW launches, turns link path
 * segments into extras on this activity's intent. navigateToHome later copies those extras onto
 * the home intent. The screen also runs Play in-app updates and the server-driven force-update
 * dialog.
 */
package co.valmera.app.ui.common.loginV2

import analytics.Analytics
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.Annotation
import android.text.InputFilter
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextUtils
import android.text.method.DigitsKeyListener
import android.text.method.LinkMovementMethod
import android.util.Base64
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import auth.LoginHelper
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.TrialLiveClassData
import co.valmera.app.data.model.base.ForceUpdateModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.splash.KSplashActivity
import co.valmera.app.ui.parent.home.ParentHomeActivity
import co.valmera.app.ui.student.home.StudentHomeActivity
import co.valmera.app.ui.tutor.home.HomeActivity
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.CredentialPickerConfig
import com.google.android.gms.auth.api.credentials.HintRequest
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayoutMediator
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.gson.Gson
import com.otpless.views.OtplessManager
import com.truecaller.android.sdk.ITrueCallback
import com.truecaller.android.sdk.TrueError
import com.truecaller.android.sdk.TrueProfile
import com.truecaller.android.sdk.TruecallerSDK
import com.truecaller.android.sdk.TruecallerSdkScope
import co.valmera.app.ui.base.ResourceState
import helpers.AppInfo
import helpers.PermissionHelper
import databinding.IncludeLoginOptionsBinding
import databinding.LoginLandingBinding
import device.PackageUtils
import events.EventName
import extensions.getDeviceId as getAndroidDeviceId
import extensions.hasText
import extensions.isFlagOn
import extensions.isNo
import extensions.isTrue
import extensions.isValidEmail
import extensions.isValidMobile
import extensions.isYes
import extensions.matchesMobilePattern
import extensions.toVisibility
import com.otpless.dto.OtplessResponse as OtplessResult
import transformers.OnboardingPageTransformer
import constants.AppConstants
import utilities.DeeplinkNavigator
import common.FileUtils
import java.util.TimeZone

class LoginLandingActivity : BaseActivity() {

    /**
     * Created on first use because it captures viewModel, a lateinit assigned in onCreate. It is
     * reached only from the Truecaller success callback and onOtplessResult, so a successful login
     * from either source goes through this helper.
     */
    private val loginHelper: LoginHelper by lazy {
        LoginHelperImpl(this, null, viewModel)
    }

    // Evaluated once: OTPless UI enabled and WhatsApp (or WhatsApp Business) installed
    private val isWhatsAppInstalled by lazy {
        // The value is cached on first read, so later changes to renderOtplessUi made by
        // loadOrgSettings are not seen. The first read is the quick-options check in onCreate, and
        // it only happens when the user is logged out and no snackbar extra is present.
        renderOtplessUi.isYes() && (PackageUtils.isPackageInstalled(
            packageManager,
            "com.whatsapp"
        ) || PackageUtils.isPackageInstalled(packageManager, "com.whatsapp.w4b"))
    }

    /**
     * Builders for intents that lead into or out of this screen. The splash and login intents
     * clear the task, so the target becomes the only activity in it.
     */
    companion object LoginIntents {
        fun splashIntent(activity: BaseActivity): Intent =
            Intent(activity, KSplashActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }

        fun loginIntent(activity: BaseActivity): Intent =
            Intent(activity, LoginLandingActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }

        /**
         * The Int flags are yes/no values that readIntentExtras reads back and the code compares
         * through isYes/isNo. param_is_from_splash_launch is always true for launches made here.
         */
        fun startLogin(
            context: Context,
            loginType: Int,
            showAlternateOptions: Int,
            retryViaCallEnabled: Int,
            mobileVerificationRequired: Int,
            parentLoginAvailable: Int,
            countryCode: String?,
            otpMandate: Int,
            guestLoginEnabled: Int,
            singleImageEnabled: Int
        ) {
            context.startActivity(
                Intent(context, LoginLandingActivity::class.java).apply {
                    putExtra("param_login_type", loginType)
                    putExtra("param_to_show_alternate_options", showAlternateOptions)
                    putExtra("param_is_retry_via_call_enabled", retryViaCallEnabled)
                    putExtra("param_is_mobile_verification_required", mobileVerificationRequired)
                    putExtra("param_is_parent_login_available", parentLoginAvailable)
                    putExtra("param_otp_mandate", otpMandate)
                    putExtra("param_guest_login_enabled", guestLoginEnabled)
                    putExtra("param_single_image_enabled", singleImageEnabled)
                    putExtra("param_is_from_splash_launch", true)
                    // A blank or null code falls back to "IN". param_country_code is therefore
                    // always present, which matters because readIntentExtras requires it among its
                    // seven keys.
                    if (countryCode.hasText()) {
                        putExtra("param_country_code", countryCode)
                    } else {
                        putExtra("param_country_code", "IN")
                    }
                }
            )
        }
    }

    private lateinit var binding: LoginLandingBinding
    private lateinit var viewModel: LoginViewModel
    /**
     * Set only by setupViewPager. slideToNextPage dereferences it with !!, so the slide runnable
     * may only be posted after setupViewPager has run.
     */
    private var pagerAdapter: OnboardingPagerAdapter? = null
    /**
     * 0 selects mobile-number input. validateEnteredInput treats 1 as email, and updateLoginTypeUi
     * treats any non-zero value as email. It is set from intent extras first and then overwritten
     * by loadOrgSettings when cached settings exist.
     */
    private var loginType = 0
    /**
     * These flags hold AppConstants.YesNo values. The defaults here apply until readIntentExtras
     * or loadOrgSettings replaces them.
     */
    private var showAlternateOptions = AppConstants.YesNo.NO.value
    private var retryViaCallEnabled = AppConstants.YesNo.NO.value
    private var mobileVerificationRequired = AppConstants.YesNo.NO.value
    private var parentLoginAvailable = AppConstants.YesNo.YES.value
    private var guestLoginEnabled = AppConstants.YesNo.NO.value
    private var singleImageEnabled = AppConstants.YesNo.NO.value
    private var truecallerEnabled = AppConstants.YesNo.NO.value
    private var renderOtplessUi = AppConstants.YesNo.NO.value
    /**
     * countryCode comes only from intent extras. countryIso comes from org settings, is shown
     * after a "+" beside the input and is stripped from numbers picked in the hint dialog.
     */
    private var countryCode: String = "IN"
    private var countryIso: String = ""
    /**
     * The saved login value behind the "continue with" text and the continue button. The
     * switch-account action empties it.
     */
    private var lastSavedInput: String? = null
    private var partnerKey: String? = null
    /**
     * Drives the visibility of the explore-as-guest option in updateViewVisibility.
     */
    private var showSwitchOption = false
    private var googleApiClient: GoogleApiClient? = null
    /**
     * Set by switch account. After that, isInputEmpty returns false for the rest of this instance,
     * so the saved-account views stay hidden.
     */
    private var isSignupMode = false
    /**
     * Filled from the credential hint picker in onActivityResult and checked by
     * validateEnteredInput.
     */
    private var credentialNumber: String? = null
    /**
     * Created lazily in several places. onResume only queries update info while this is null, so
     * that check runs at most once per instance unless another path has not yet created it.
     */
    private var appUpdateManager: AppUpdateManager? = null
    /**
     * Built once in onCreate. isTruecallerUsable and onActivityResult pass it to
     * TruecallerSDK.init again before using the SDK.
     */
    lateinit var trueScope: TruecallerSdkScope
    private var fromSplash: Boolean = false
    /**
     * Registered by checkInAppUpdate only for non-mandatory updates. showUpdateDownloadedDialog
     * unregisters it, so the dialog is offered once per registration.
     */
    private val installListener = InstallStateUpdatedListener { state ->
        if (state.installStatus() == 11) {
            showUpdateDownloadedDialog()
        }
    }

    /**
     * A single shared instance, so onDestroy can cancel the pending post with removeCallbacks.
     */
    private val slideRunnable = Runnable { autoSlideIfActive() }

    /**
     * Prefers the last login input and falls back to the alternate input when the last one has no
     * text.
     */
    private fun loadLastSavedInput() {
        lastSavedInput = if (viewModel.dataManager.getLastLoginInput().hasText()) {
            viewModel.dataManager.getLastLoginInput()
        } else {
            viewModel.dataManager.getAlternateLoginInput()
        }
    }

    /**
     * Advances one page and posts itself again, forming a loop every three seconds that stops once
     * the activity is finishing or onDestroy removes the callback.
     */
    private fun autoSlideIfActive() {
        if (!isFinishing) {
            slideToNextPage()
            scheduleSlide()
        }
    }

    /**
     * Reads the launch extras all or nothing: unless all seven listed keys are present, every flag
     * keeps its field default. The single-image and from-splash extras are read only inside that
     * branch but are not required by it. lastSavedInput is reset at the end in every case, without
     * the alternate-input fallback that loadLastSavedInput uses.
     */
    private fun readIntentExtras() {
        if (intent.hasExtra("param_login_type") &&
            intent.hasExtra("param_to_show_alternate_options") &&
            intent.hasExtra("param_is_retry_via_call_enabled") &&
            intent.hasExtra("param_is_mobile_verification_required") &&
            intent.hasExtra("param_is_parent_login_available") &&
            intent.hasExtra("param_country_code") &&
            intent.hasExtra("param_guest_login_enabled")
        ) {
            loginType = intent.getIntExtra("param_login_type", 0)
            showAlternateOptions =
                intent.getIntExtra("param_to_show_alternate_options", AppConstants.YesNo.YES.value)
            retryViaCallEnabled = intent.getIntExtra(
                "param_is_retry_via_call_enabled",
                AppConstants.YesNo.YES.value
            )
            mobileVerificationRequired = intent.getIntExtra(
                "param_is_mobile_verification_required",
                AppConstants.YesNo.YES.value
            )
            parentLoginAvailable =
                intent.getIntExtra("param_is_parent_login_available", AppConstants.YesNo.YES.value)
            guestLoginEnabled =
                intent.getIntExtra("param_guest_login_enabled", AppConstants.YesNo.NO.value)
            singleImageEnabled = intent.getIntExtra(
                "param_single_image_enabled",
                AppConstants.YesNo.NO.value
            )
            countryCode = intent.getStringExtra("param_country_code") ?: "IN"
            fromSplash = intent.getBooleanExtra("param_is_from_splash_launch", false)
        }
        lastSavedInput = viewModel.dataManager.getLastLoginInput()
    }

    /**
     * Copies the prompt text and puts a ClickSpan over each range the resource marks with an
     * Annotation whose key is "click". The cast to SpannedString requires the string resource to
     * carry markup, because plain resources come back from getText as String.
     */
    private fun buildHintText(isEmailOptionOn: Boolean): SpannableStringBuilder {
        val spanned: SpannedString = if (isEmailOptionOn) {
            getText(R.string.please_enter_your_email_address) as SpannedString
        } else {
            getText(R.string.please_enter_your_mobile_number) as SpannedString
        }

        val spanText = SpannableStringBuilder(spanned)
        // This is the text length, used as the end of the range so every annotation in the text is
        // found.
        val numSpans = spanned.length

        spanned.getSpans(
            0,
            numSpans, Annotation::class.java
        ).forEach { annotation ->
            if (annotation.key == "click") {
                val clickSpan = ClickSpan(isEmailOptionOn, this)
                spanText.setSpan(
                    clickSpan, spanned.getSpanStart(annotation),
                    spanned.getSpanEnd(annotation),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

        }
        return spanText
    }

    // Maps a course tab path segment to its tab position
    private fun getTabCode(tab: String): String {
        // The checks run in the order shown, and the first constant whose value contains the
        // segment as a substring wins. A segment that matches none of them maps to "1".
        if (AppConstants.CourseTab.OVERVIEW.value.contains(tab)) {
            return "1"
        } else if (AppConstants.CourseTab.CONTENT.value.contains(tab)) {
            return "2"
        } else if (AppConstants.CourseTab.LIVE.value.contains(tab)) {
            return "3"
        } else if (AppConstants.CourseTab.ANNOUNCEMENTS.value.contains(tab)) {
            return "4"
        } else if (AppConstants.CourseTab.UPDATES.value.contains(tab)) {
            return "5"
        } else {
            return "1"
        }
    }

    /**
     * The target URI is the app_link_header resource followed by the package name. If no activity
     * resolves it, nothing happens.
     */
    private fun openAppLink() {
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("${getString(R.string.app_link_header)}${packageName}")
        )
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        }
    }

    /**
     * Reads the partner key from the manifest meta-data into a field, so each callback can add it
     * to its analytics event. The numeric builder options are passed to the SDK unchanged.
     */
    private fun buildTruecallerScope(): TruecallerSdkScope {
        partnerKey = packageManager.getApplicationInfo(
            packageName,
            PackageManager.GET_META_DATA
        ).metaData.getString("com.truecaller.android.sdk.PartnerKey")
        val loginTextSuffix = 0
        val loginTextPrefix = 0
        val ctaTextPrefix = 0
        val consentTitleOption = 0
        return TruecallerSdkScope.Builder(this, object : ITrueCallback {
            // A shared profile is handed to loginHelper, and the outcome arrives through
            // loginLiveData.
            override fun onSuccessProfileShared(trueProfile: TrueProfile) {
                Analytics.logEvent(
                    "truecaller_success",
                    HashMap<String, Any>().apply {
                        partnerKey?.let { put("partner_key", it) }
                    },
                    this@LoginLandingActivity
                )
                loginHelper.loginUser(
                    loginType = loginType,
                    trueProfile = trueProfile
                )
            }

            override fun onFailureProfileShared(trueError: TrueError) {
                Analytics.logEvent(
                    "truecaller_failure",
                    HashMap<String, Any>().apply {
                        partnerKey?.let { put("partner_key", it) }
                        put("error_code", trueError.errorType)
                    },
                    this@LoginLandingActivity
                )
                // Error types 2, 13 and 14 are only logged. Every other type, including 3, shows
                // the same error toast.
                if (trueError.errorType != 2
                    && trueError.errorType != 13
                    && trueError.errorType != 14
                ) {
                    if (trueError.errorType == 3) {
                        val s = getString(R.string.truecaller_error)
                        showToast("$s")
                    } else {
                        val s = getString(R.string.truecaller_error)
                        showToast("$s")
                    }
                }
            }

            // The error may be null, in which case error_code is left out of the event. A toast is
            // always shown.
            override fun onVerificationRequired(trueError: TrueError?) {
                Analytics.logEvent(
                    "truecaller_failure",
                    HashMap<String, Any>().apply {
                        partnerKey?.let { put("partner_key", it) }
                        trueError?.let { put("error_code", it.errorType) }
                    },
                    this@LoginLandingActivity
                )
                val s = getString(R.string.truecaller_error)
                showToast("$s")
            }
        })
            .consentMode(4)
            .loginTextPrefix(loginTextPrefix)
            .loginTextSuffix(loginTextSuffix)
            .ctaTextPrefix(ctaTextPrefix)
            .buttonShapeOptions(1024)
            .footerType(256)
            .consentTitleOption(consentTitleOption)
            .sdkOptions(16)
            .build()
    }

    /**
     * Overwrites the flag fields with cached org settings, so these take precedence over intent
     * extras. With nothing cached, the fields keep their earlier values. singleImageEnabled and
     * countryCode are never set here.
     */
    private fun loadOrgSettings() {
        val orgSettings = viewModel.dataManager.getOrgSettings()
        orgSettings?.data?.let { settings ->
            showAlternateOptions = settings.toShowAlternateOption
            // A missing ISO leaves countryIso empty, which turns off prefix stripping in
            // onActivityResult.
            countryIso = settings.countryISO ?: ""
            mobileVerificationRequired = settings.isMobileVerificationRequired
            retryViaCallEnabled = settings.isRetryViaCallEnabled
            parentLoginAvailable = settings.isParentLoginAvailable
            loginType = settings.loginType
            guestLoginEnabled = settings.guestLoginEnabled
            truecallerEnabled = settings.isTruecallerEnabled
            renderOtplessUi = settings.renderUIForOTPLess
        }
    }

    /**
     * A case-sensitive inequality, so any mismatch returns true, including a store version older
     * than the installed one. Two nulls count as equal.
     */
    private fun isDifferent(currentVersion: String?, storeVersion: String?): Boolean {
        return !currentVersion.equals(storeVersion, ignoreCase = false)
    }

    /**
     * Returns true when the user is not in signup mode and either stored login input has text. A
     * true result switches the screen to the "continue with saved account" layout.
     */
    private fun isInputEmpty(): Boolean {
        if (isSignupMode) return false

        return viewModel.dataManager.getLastLoginInput().hasText() ||
                viewModel.dataManager.getAlternateLoginInput().hasText()
    }

    private fun observeViewModel() {
        // Only successful responses with data are acted on. Errors from the force-update check are
        // ignored.
        viewModel.forceUpdateLiveData.observe(this) { event ->
            if (event.isSuccess) {
                event.data?.let(::handleForceUpdate)
            }
        }

        // On success, navigateToHome runs, and it checks isLoggedIn again before leaving this
        // screen.
        viewModel.loginLiveData.observe(this) {
            when (it.status) {
                ResourceState.LOADING -> showProgress2()
                ResourceState.ERROR -> {
                    hideProgress()
                    onError(it.error?.localizedMessage)
                }
                ResourceState.SUCCESS -> {
                    hideProgress()
                    navigateToHome()
                }
                else -> Unit
            }
        }

        viewModel.orgSettingsLiveData.observe(this) {
            when (it.status) {
                ResourceState.LOADING -> showProgress2()
                ResourceState.ERROR -> {
                    hideProgress()
                    onError(it.error?.localizedMessage)
                }
                // Repeats onCreate's non-fetch branch once the fetched settings are available:
                // setupScreen, then either the single-image layout or the pager.
                ResourceState.SUCCESS -> {
                    hideProgress()
                    setupScreen()
                    // singleImageEnabled comes only from the launch extra. The visibility of the
                    // login text itself follows the org setting's own single-image flag.
                    if (singleImageEnabled.isYes()) {
                        binding.layoutSingleImage.visibility = View.VISIBLE
                        binding.tvLoginText.setVisibility(
                            (viewModel.dataManager.getOrgSettings()?.data?.isSingleImageEnabled?.isYes()
                                .toVisibility())
                        )
                        binding.tvLoginText.text = viewModel.dataManager.getOrgSettings()?.data?.loginText
                    } else {
                        setupViewPager()
                    }
                }
                else -> Unit
            }
        }
    }

    /**
     * Acts only when toUpdate is YES. It uses either the Play in-app flow or, when the installed
     * version name differs from the server's, the store-link dialog. The first-launch flag is
     * cleared in every case, so onResume does not request the check again.
     */
    private fun handleForceUpdate(update: ForceUpdateModel.ForceUpdate) {
        if (update.toUpdate == AppConstants.YesNo.YES.value) {
            if (update.isEnableInAppUpdate) {
                try {
                    checkInAppUpdate(update.isForceUpdate)
                } catch (e: Exception) {
                    FileUtils.logException(e)
                }
            } else if (isDifferent(AppInfo.getVersionName(), update.versionName)) {
                showUpdateDialog(update)
            }
        }
        ValmeraApplication.isFirstLaunch = false
    }

    private fun onOtplessResult(otplessResult: OtplessResult?) {
        // A null result, or one without data, is ignored and the screen stays as it is.
        if (otplessResult != null && otplessResult.data != null) {
            loginHelper.loginUser(
                loginType = loginType,
                otplessResult = otplessResult
            )
        }
    }

    /**
     * Does nothing while logged out. Deeplink branches that call it for a logged-out user
     * therefore leave them on this screen.
     */
    private fun navigateToHome() {
        if (!viewModel.isLoggedIn()) return

        try {
            // Passes the stored user key to DeeplinkNavigator. Any failure is printed and
            // navigation continues.
            viewModel.dataManager.getUserKey()?.let { userKey ->
                DeeplinkNavigator.applyUserKey(userKey)
            }
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }

        // Role checks run in order: student, then parent (handed off to navigateToParentHome with
        // its own set of extras), and anything else goes to the tutor HomeActivity.
        val intent = when {
            viewModel.isStudent() -> {
                viewModel.trackEvent(EventName.APP_LAUNCH.eventId, null, null, null, null)
                Intent(this, StudentHomeActivity::class.java).apply {
                    if (viewModel.otpLoginFlow) {
                        putExtra("IS_CHAT_WITH_TUTOR_FLOW", true)
                        this@LoginLandingActivity.intent.putExtra(
                            "PARAM_TAB_NAME",
                            "SCREEN_CHATS"
                        )
                    }
                }
            }

            viewModel.isParent() -> return navigateToParentHome()
            else -> Intent(this, HomeActivity::class.java)
        }

        // Forwards the extras written by launch or by link parsing in setupScreen. Each extra is
        // copied only when present, except PARAM_TAB_NAME, which is always put and may be null.
        intent.apply {
            if (this@LoginLandingActivity.intent.hasExtra("PARAM_TAB_ID"))
                putExtra(
                    "PARAM_TAB_ID",
                    this@LoginLandingActivity.intent.getStringExtra("PARAM_TAB_ID")
                )
            if (this@LoginLandingActivity.intent.hasExtra("LAST_FUNNEL_ACTION"))
                putExtra(
                    "LAST_FUNNEL_ACTION",
                    this@LoginLandingActivity.intent.getStringExtra("LAST_FUNNEL_ACTION")
                )
            putExtra(
                "PARAM_TAB_NAME",
                this@LoginLandingActivity.intent.getStringExtra("PARAM_TAB_NAME")
            )
            if (this@LoginLandingActivity.intent.hasExtra("PARAM_BATCH_CODE"))
                putExtra(
                    "PARAM_BATCH_CODE",
                    this@LoginLandingActivity.intent.getStringExtra("PARAM_BATCH_CODE")
                )
            if (this@LoginLandingActivity.intent.hasExtra("OPEN_TRIAL_CLASS_REQUEST"))
                putExtra(
                    "OPEN_TRIAL_CLASS_REQUEST",
                    this@LoginLandingActivity.intent.getParcelableExtra<Parcelable>(
                        "OPEN_TRIAL_CLASS_REQUEST"
                    )
                )
            if (this@LoginLandingActivity.intent.hasExtra("PARAM_BATCH_TAB_NAME"))
                putExtra(
                    "PARAM_BATCH_TAB_NAME",
                    this@LoginLandingActivity.intent.getStringExtra("PARAM_BATCH_TAB_NAME")
                )
            if (this@LoginLandingActivity.intent.hasExtra("PARAM_SURVEY_HASH"))
                putExtra(
                    "PARAM_SURVEY_HASH",
                    this@LoginLandingActivity.intent.getStringExtra("PARAM_SURVEY_HASH")
                )
            if (this@LoginLandingActivity.intent.hasExtra("PARAM_ACTIVITY_NAME"))
                putExtra(
                    "PARAM_ACTIVITY_NAME",
                    this@LoginLandingActivity.intent.getStringExtra("PARAM_ACTIVITY_NAME")
                )
            if (this@LoginLandingActivity.intent.hasExtra("PARAM_VIDEO_ID"))
                putExtra(
                    "PARAM_VIDEO_ID",
                    this@LoginLandingActivity.intent.getStringExtra("PARAM_VIDEO_ID")
                )
            if (this@LoginLandingActivity.intent.hasExtra("OPEN_BATCH_REQUEST"))
                putExtra(
                    "OPEN_BATCH_REQUEST",
                    this@LoginLandingActivity.intent.getStringExtra("OPEN_BATCH_REQUEST")
                )
            // CLEAR_TOP with NEW_TASK, then finish, so this screen is removed once home opens.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        startActivity(intent)
        finish()
    }


    /**
     * Opens the Play services hint picker. With loginType 0 it offers phone numbers, otherwise
     * Google-account emails. The result returns to onActivityResult under request code 200.
     */
    private fun requestPhoneHint(loginType: Int) {
        val hintRequestBuilder = HintRequest.Builder()
            .setHintPickerConfig(CredentialPickerConfig.Builder().setShowCancelButton(true).build())

        if (loginType == 0) {
            hintRequestBuilder.setPhoneNumberIdentifierSupported(true)
        } else {
            hintRequestBuilder.setEmailAddressIdentifierSupported(true)
            hintRequestBuilder.setAccountTypes("https://accounts.google.com")
        }

        val hintRequest = hintRequestBuilder.build()
        // The client is built in onCreate. If it is null, there is no picker intent and the method
        // does nothing.
        val pendingIntent = googleApiClient?.let {
            Auth.CredentialsApi.getHintPickerIntent(it, hintRequest)
        }

        pendingIntent?.let {
            try {
                startIntentSenderForResult(
                    it.intentSender,
                    200,
                    null,
                    0,
                    0,
                    0
                )
            } catch (e: IntentSender.SendIntentException) {
                // A failed launch is only printed, and the user stays on the manual input form.
                e.printStackTrace()
            }
        }
    }

    /**
     * Can only be cancelled when the update is not forced. The button opens the store link through
     * openAppLink.
     */
    private fun showUpdateDialog(updateInfo: ForceUpdateModel.ForceUpdate) {
        val dialog =
            AlertDialog.Builder(this)
                .setTitle(updateInfo.title)
                .setMessage(updateInfo.message)
                .setCancelable(!updateInfo.isForceUpdate)
                .setPositiveButton(getString(R.string.update)) { _, _ -> openAppLink() }
                .create()
        dialog.show()
    }

    /**
     * loadOrgSettings must run first, because the listeners and visibility logic read the flags it
     * sets. A logged-in user who did not open a link goes home straight away. Link launches are
     * resolved further down, and logged-out users are unsubscribed from the org's topics.
     */
    private fun setupScreen() {
        loadOrgSettings()
        setupClickListeners()
        updateViewVisibility()
        if (viewModel.isLoggedIn()) {
            // finish() inside navigateToHome does not stop this method, so the steps below still
            // run afterwards.
            if (intent?.action != Intent.ACTION_VIEW) navigateToHome()
        } else viewModel.unsubscribeFromUnregisteredTopics(AppInfo.getOrgCode())

        // With a saved account, an email is shown in full and anything else is cut to its first 10
        // characters, so "+919876543210" is shown as "+919876543".
        if (isInputEmpty()) {
            loadLastSavedInput()
            if (lastSavedInput.hasText() && lastSavedInput!!.isValidEmail()) {
                binding.tvContinueWithSaved.setText(
                    String.format(
                        getString(R.string.continue_with_lastSavedNumberOrEmail),
                        lastSavedInput
                    )
                )
            } else {
                binding.tvContinueWithSaved.setText(
                    String.format(
                        getString(R.string.continue_with_lastSavedNumberOrEmail),
                        lastSavedInput?.take(10)
                    )
                )
            }
            val userName = viewModel.dataManager.getUserName()
            userName?.let {
                binding.tvGreeting.text = getString(R.string.hello_user, it)
            }
            binding.tvSubtitle.setText(getString(R.string.glad_to_have_you_back_login_to_continue))

        } else {
            // Without a saved account, the input field is configured for the current loginType.
            updateLoginTypeUi(loginType)
        }

        if (intent.hasExtra("PARAM_SNACK_BAR")) {
            showSnackBar()
        }

        // An exit request finishes the screen before any link handling.
        if (intent?.getIntExtra("PARAM_EXIT_APP", 0) == 1) {
            finish()
            return
        }

        // The route is chosen by path segment 1, with segment 0 ignored, and by the segment count.
        // With more than four segments, /x/batch/ABC/videos/42 opens batch ABC's "videos" tab with
        // video 42. Three or four segments select the keyed routes below, and exactly two segments
        // use segment 1 as a keyword.
        if (intent != null && intent.action != null && intent.action == Intent.ACTION_VIEW) {
            try {
                fromSplash = true
                var pathSegments: List<String>? = null
                if (intent != null && intent.data != null) {
                    pathSegments = intent.data!!.pathSegments
                }

                if (pathSegments != null && pathSegments.size > 4) {
                    if (pathSegments[1] == "batch") {
                        intent.putExtra("PARAM_TAB_NAME", "SCREEN_BATCHES")
                        intent.putExtra("PARAM_BATCH_CODE", pathSegments[2])
                        intent.putExtra("PARAM_BATCH_TAB_NAME", pathSegments[3])
                        intent.putExtra("PARAM_VIDEO_ID", pathSegments[4])
                        navigateToHome()
                        return
                    } else if (pathSegments[1] == "material") {
                        intent.putExtra("PARAM_ACTIVITY_NAME", "SCREEN_MATERIAL")
                        intent.putExtra("PARAM_TAB_NAME", pathSegments[2])
                        intent.putExtra("PARAM_VIDEO_ID", pathSegments[3])
                        navigateToHome()
                        return
                    } else if (pathSegments[1] == "lc" || pathSegments[1] == "lcs") {
                        // There is no return here, so after handleLiveClassLink the code reaches
                        // the isFinishing check at the end.
                        handleLiveClassLink(pathSegments)
                    }
                } else if (pathSegments != null && pathSegments.size > 2) {
                    // Handles live-class links with exactly four segments. With three segments
                    // there is no batch code at index 3, so this branch is skipped.
                    if (pathSegments.size > 3 && (pathSegments[1] == "lc" || pathSegments[1] == "lcs")) {
                        handleLiveClassLink(pathSegments)
                    }

                    if (pathSegments[1] == "br") {
                        println(pathSegments)
                        val id = pathSegments[2]
                        if (!TextUtils.isEmpty(id)) {
                            intent.putExtra("OPEN_BATCH_REQUEST", id)
                        }
                        navigateToHome()
                        return
                    }

                    if (pathSegments[1] == "store") {
                        intent.putExtra("PARAM_TAB_NAME", "SCREEN_STORE")
                        intent.putExtra("PARAM_TAB_ID", pathSegments[2])
                        intent.putExtra(
                            "LAST_FUNNEL_ACTION",
                            "onAppLink"
                        )
                        navigateToHome()
                        return
                    }

                    // Segment 2 is Base64-decoded to a UTF-8 string and opened on the in-app
                    // browser screen. An empty result falls through to the later checks. Invalid
                    // Base64 throws, and the catch below then sends the user home.
                    if (pathSegments[1] == "browser") {
                        val number =
                            String(Base64.decode(pathSegments[2], Base64.DEFAULT), Charsets.UTF_8)
                        if (!TextUtils.isEmpty(number)) {
                            val deeplinkModel = DeeplinkModel().apply {
                                screen = "UTIL_BROWSER"
                                paramOne = number
                            }
                            DeeplinkNavigator.openDeeplink(
                                this@LoginLandingActivity,
                                deeplinkModel,
                                null
                            )
                            finish()
                            return
                        }

                    }

                    // Tests segment 2, not segment 1. Every branch goes home and returns.
                    if (pathSegments[2] == "chat") {
                        if (viewModel.isTutor()) {
                            if (pathSegments.size > 3) {
                                navigateToHome()
                                return
                            }
                            navigateToHome()
                        } else {
                            navigateToHome()
                        }
                        return
                    }

                    // Only tutors with premium reach the collateral screen, with the category
                    // query parameter. A logged-out user falls through to the checks that follow.
                    if (pathSegments[1] == "grow" && pathSegments[2] == "videos") {
                        if (viewModel.isLoggedIn()) {
                            if (viewModel.isTutor() && viewModel.isPremium()) {
                                DeeplinkNavigator.navigate(
                                    this@LoginLandingActivity,
                                    DeeplinkModel().apply {
                                        screen = "SCREEN_MARKETING_COLLATERAL"
                                        paramOne = "1"
                                        paramTwo = intent?.data?.getQueryParameter("category")
                                    }
                                )
                                finish()
                            } else {
                                navigateToHome()
                            }
                            return
                        }
                    }

                    // Opens the chat details screen for the id in segment 2 whatever the login
                    // state.
                    if (pathSegments[1] == "conversation") {
                        DeeplinkNavigator.openDeeplink(
                            this@LoginLandingActivity,
                            DeeplinkModel().apply {
                                screen = "CHAT_DETAILS"
                                paramFour = pathSegments[2]
                                paramSource = "PARAM_IS_FROM_ON_APP_LINK"
                            },
                            null
                        )
                        finish()
                        return
                    }

                    // paramFive carries the numeric tab code from getTabCode, or "1" when there is
                    // no segment 3. PARAM_TAB carries the raw segment. The local val intent
                    // shadows the activity's intent inside this block.
                    if (pathSegments[1] == "oc") {
                        if (viewModel.isStudent() || viewModel.isTutor()) {
                            val deeplinkModel = DeeplinkModel().apply {
                                screen = "COURSE_DETAILS"
                                paramOne = pathSegments[2]
                                paramSource = "onAppLink"
                                paramFive = if (pathSegments.size > 3) getTabCode(pathSegments[3]) else "1"
                            }
                            val intent = DeeplinkNavigator.buildIntent(
                                this@LoginLandingActivity,
                                deeplinkModel
                            )
                            if (pathSegments.size > 3) {
                                intent?.putExtra(
                                    "PARAM_TAB",
                                    pathSegments[3]
                                )
                            }
                            startActivity(intent)
                            finish()
                        } else {
                            navigateToHome()
                        }
                        return
                    }

                    // Requires segment 3. Shorter content links fall through to the final check.
                    if (pathSegments[1] == "content" && pathSegments.size > 3) {
                        DeeplinkNavigator.navigate(
                            this@LoginLandingActivity,
                            DeeplinkModel().apply {
                                screen = "CONTENT_DETAILS"
                                paramOne = pathSegments[2]
                                paramTwo = pathSegments[3]
                            }
                        )
                        finish()
                        return
                    }
                } else if (pathSegments != null && pathSegments.size > 1) {
                    val deepLink = pathSegments[1]
                    if (!TextUtils.isEmpty(deepLink)) {
                        when (deepLink) {
                            "chat_br" -> {
                                // A logged-out user falls through to navigateToHome, which does
                                // nothing for them.
                                if (viewModel.isLoggedIn()) {
                                    if (viewModel.isTutor()) {
                                        DeeplinkNavigator.navigate(
                                            this@LoginLandingActivity,
                                            DeeplinkModel().apply {
                                                screen = "SCREEN_START_BROADCAST"
                                            }
                                        )
                                        finish()
                                        return
                                    } else {
                                        navigateToHome()
                                        return
                                    }
                                }
                            }

                            "posters" -> {
                                if (viewModel.isTutor() && viewModel.isPremium()) {
                                    DeeplinkNavigator.navigate(
                                        this@LoginLandingActivity,
                                        DeeplinkModel().apply {
                                            screen = "SCREEN_MARKETING_COLLATERAL"
                                            paramOne = "0"
                                            paramTwo = intent?.data?.getQueryParameter("categoryId")
                                        }
                                    )
                                    finish()
                                    return
                                }
                            }

                            "store" -> {
                                intent.putExtra("PARAM_TAB_NAME", "SCREEN_STORE")
                                intent.putExtra(
                                    "LAST_FUNNEL_ACTION",
                                    "onAppLink"
                                )
                            }

                            "create_coupon" -> {
                                if (viewModel.isTutor()) {
                                    DeeplinkNavigator.openDeeplink(
                                        this@LoginLandingActivity,
                                        DeeplinkModel().apply {
                                            screen = "COUPON_CREATE"
                                        },
                                        null
                                    )
                                    finish()
                                    return
                                }
                            }

                            "help" -> if (viewModel.isTutor()) {
                                navigateToHome()
                                return
                            }

                            "faq" -> {
                                if (viewModel.isTutor() || viewModel.isStudent()) {
                                    DeeplinkNavigator.navigate(
                                        this@LoginLandingActivity,
                                        DeeplinkModel().apply {
                                            screen = "SCREEN_HOW"
                                        }
                                    )
                                    finish()
                                    return
                                }
                            }

                            "cwt" -> viewModel.otpLoginFlow = true
                            "home" -> intent.putExtra(
                                "PARAM_TAB_NAME",
                                "SCREEN_HOME"
                            )

                            "grow" -> intent.putExtra(
                                "PARAM_TAB_NAME",
                                "SCREEN_GROW"
                            )

                            "chat", "chats" -> intent.putExtra(
                                "PARAM_TAB_NAME",
                                "SCREEN_CHATS"
                            )

                            "batch", "batches" -> intent.putExtra(
                                "PARAM_TAB_NAME",
                                "SCREEN_BATCHES"
                            )

                            "timetable" -> intent.putExtra(
                                "PARAM_TAB_NAME",
                                "SCREEN_TIMETABLE"
                            )

                            "report", "reports" -> {
                                intent.putExtra("PARAM_TAB_NAME", "SCREEN_REPORTS")
                            }
                        }
                        navigateToHome()
                    }
                } else {
                    navigateToHome()
                    return
                }
            } catch (e: java.lang.Exception) {
                FileUtils.logException(e)
                navigateToHome()
            }
            // The final fallback for branches that did not return or finish.
            if (!isFinishing) navigateToHome()
        }
    }

    /**
     * Shows the three-page pager, turns off overscroll on ViewPager2's inner RecyclerView,
     * attaches the tab indicator with no per-tab setup and starts the auto-slide loop.
     */
    private fun setupViewPager() {
        binding.viewPager.visibility = View.VISIBLE
        pagerAdapter = OnboardingPagerAdapter(this)
        binding.viewPager.let {
            it.adapter = pagerAdapter
            it.setPageTransformer(OnboardingPageTransformer())
            (it.getChildAt(0) as? RecyclerView)?.overScrollMode =
                RecyclerView.OVER_SCROLL_NEVER
            TabLayoutMediator(binding.tabLayout, binding.viewPager) { _, _ -> }.attach()
            scheduleSlide()
        }
    }

    /**
     * isInputEmpty is read again on each line from the data manager. With a saved account, the
     * continue-with-saved and switch-account views show and the continue button hides. Without
     * one, the reverse applies.
     */
    private fun updateViewVisibility() {
        binding.tvContinueWithSaved.setVisibility(isInputEmpty().toVisibility())
        binding.btnContinue.setVisibility((!isInputEmpty()).toVisibility())
        binding.tvSwitchAccount.setVisibility(isInputEmpty().toVisibility())
        // With guest login on, the guest option shows only when there is no saved account. With it
        // off and no saved input, the alternate block and the guest option are hidden. Otherwise
        // showSwitchOption keeps its previous value.
        if (guestLoginEnabled.isYes()) {
            showSwitchOption = !isInputEmpty()
        } else {
            if (lastSavedInput.isNullOrEmpty()) {
                binding.layoutAlternateOptions.visibility = View.GONE
                showSwitchOption = false
            }
        }
        binding.tvExploreAsGuest.setVisibility(showSwitchOption.toVisibility())
        // The alternate-options block is forced visible whenever either of its two options is
        // visible, which overrides the GONE set above.
        if (binding.tvExploreAsGuest.visibility == View.VISIBLE || binding.tvSwitchAccount.visibility == View.VISIBLE) {
            binding.layoutAlternateOptions.visibility = View.VISIBLE
        }
        binding.ivIcon.setVisibility(PermissionHelper.isEnabled(application).toVisibility())
    }

    /**
     * Wraps around at the end: with three pages, 0 → 1 → 2 → 0.
     */
    private fun slideToNextPage() {
        if (binding.viewPager.getCurrentItem() < pagerAdapter!!.itemCount - 1) {
            binding.viewPager.setCurrentItem(binding.viewPager.getCurrentItem() + 1, true)
        } else {
            binding.viewPager.setCurrentItem(0, true)
        }
    }

    private fun scheduleSlide() {
        binding.viewPager.postDelayed(slideRunnable, 3000L)
    }

    /**
     * Clears the Truecaller SDK when it is usable, then shows the PARAM_SNACK_BAR text across
     * several lines, with a dismiss action that closes it.
     */
    private fun showSnackBar() {
        if (isTruecallerUsable()) TruecallerSDK.clear()
        dismissSnackbar()
        val snackbar: Snackbar =
            Snackbar.make(
                findViewById<View>(android.R.id.content)!!,
                intent.getStringExtra("PARAM_SNACK_BAR").toString(),
                -2
            )
        val snackBarView = snackbar.view
        snackBarView.findViewById<TextView>(R.id.snackbar_text)?.setSingleLine(false)
        snackbar.setAction(R.string.dismiss) { snackbar.dismiss() }
        snackbar.show()
    }

    /**
     * Reuses the existing update manager or creates one. The install listener is removed before
     * the prompt, and Restart calls completeUpdate.
     */
    private fun showUpdateDownloadedDialog() {
        appUpdateManager =
            if (appUpdateManager == null) AppUpdateManagerFactory.create(this) else appUpdateManager
        try {
            appUpdateManager?.unregisterListener(installListener)
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.update_downloaded))
                .setMessage(getString(R.string.please_restart_app_to_update))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.restart)) { _, _ ->
                    appUpdateManager?.completeUpdate()
                }
                .setNegativeButton(getString(R.string.cancel)) { dialog, _ -> dialog.dismiss() }
                .create()
                .show()
        } catch (e: Exception) {
            FileUtils.logException(e)
        }
    }

    /**
     * Needs at least four segments: segment 2 is the live-class id and segment 3 the batch code,
     * passed to TrialLiveClassData with the batch code first. navigateToHome and
     * navigateToParentHome forward the extra, and openLoginRegistration serialises it.
     */
    private fun handleLiveClassLink(pathSegments: List<String>) {
        println(pathSegments)
        val liveClassId = pathSegments[2]
        val batchCode = pathSegments[3]
        intent.putExtra(
            "OPEN_TRIAL_CLASS_REQUEST",
            TrialLiveClassData(
                batchCode,
                liveClassId
            )
        )
        navigateToHome()
    }

    /**
     * Opens the login/registration flow through DeeplinkNavigator. paramTwo is the input when it
     * has text, otherwise the input type as a string, so an empty input with type 0 gives "0".
     */
    private fun openLoginRegistration(
        selectedInput: String?,
        selectedInputType: Int?,
        level: String = "level_1"
    ) {
        val deeplinkModel = DeeplinkModel().apply {
            screen = "UTIL_LOGIN_REGISTRATION"
            paramOne = level
        }

        deeplinkModel.paramTwo = if (selectedInput.hasText()) {
            selectedInput
        } else {
            selectedInputType.toString()
        }

        // A pending trial-class request is passed on as JSON, with a flag in paramFour, so the
        // flow can continue after login.
        if (intent.hasExtra("OPEN_TRIAL_CLASS_REQUEST")) {
            deeplinkModel.paramThree = Gson().toJson(
                intent.getParcelableExtra<Parcelable>(
                    "OPEN_TRIAL_CLASS_REQUEST"
                )
            )
            deeplinkModel.paramFour = "IS_TRIAL_CLASS_LINK_FLOW"
        }

        DeeplinkNavigator.navigate(
            this@LoginLandingActivity,
            deeplinkModel
        )
    }

    /**
     * Each call replaces the update manager. The install listener is registered only for
     * non-mandatory updates. InAppUpdateCallback receives the update info.
     */
    private fun checkInAppUpdate(isMandatoryUpdate: Boolean) {
        try {
            appUpdateManager = AppUpdateManagerFactory.create(this)

            // Mandatory updates register no listener, so the downloaded-dialog path is driven only
            // by onResume's install-status check.
            if (!isMandatoryUpdate)
                appUpdateManager?.registerListener(installListener)

            appUpdateManager?.appUpdateInfo?.addOnSuccessListener(
                InAppUpdateCallback(
                    isMandatoryUpdate,
                    this@LoginLandingActivity
                )
            )
        } catch (e: Exception) {
            FileUtils.logException(e)
        }
    }

    /**
     * Returns false without touching the SDK while Truecaller is disabled. Otherwise it
     * re-initialises the SDK on every call, which requires trueScope to be built already.
     */
    private fun isTruecallerUsable(): Boolean {
        if (truecallerEnabled != AppConstants.YesNo.YES.value) return false
        TruecallerSDK.init(trueScope)
        return TruecallerSDK.getInstance().isUsable
    }

    /**
     * Type 0 gives a digits-only phone field capped at 10 characters, with the "+" prefix shown.
     * For example, a countryIso of "44" displays "+44". Any other type gives a 50-character email
     * field. The text is cleared each time.
     */
    private fun updateLoginTypeUi(type: Int) {
        binding.tvCountryCode.setVisibility((type == 0).toVisibility())
        binding.viewCountryCodeDivider.setVisibility((type == 0).toVisibility())
        binding.tvCountryCode.text = "+$countryIso"

        if (type == 0) {
            binding.etLoginInput.setText("")
            binding.etLoginInput.filters = arrayOf(InputFilter.LengthFilter(10))
            binding.etLoginInput.inputType = InputType.TYPE_CLASS_PHONE
            binding.etLoginInput.keyListener = DigitsKeyListener.getInstance("0123456789")
            binding.etLoginInput.hint = getString(R.string.label_mobile_number_hint)
            setupInputHint(type)
        } else {
            setupInputHint(type)
            binding.etLoginInput.setText("")
            binding.etLoginInput.filters = arrayOf(InputFilter.LengthFilter(50))
            binding.etLoginInput.inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            binding.etLoginInput.hint = getString(R.string.email_id_hint)
        }
        // The hint picker is offered only when neither Truecaller nor the OTPless UI is in use. It
        // uses the loginType field, not the type argument.
        if (!isTruecallerUsable() && !renderOtplessUi.isYes()) {
            requestPhoneHint(loginType)
        }
    }

    /**
     * Forwards a smaller set of extras than navigateToHome. Tab id, funnel action, survey hash and
     * batch request are not copied.
     */
    private fun navigateToParentHome() {
        val intent = Intent(this, ParentHomeActivity::class.java)
        intent.putExtra(
            "PARAM_TAB_NAME",
            this@LoginLandingActivity.intent.getStringExtra("PARAM_TAB_NAME")
        )

        if (this@LoginLandingActivity.intent.hasExtra("PARAM_BATCH_CODE")) {
            intent.putExtra(
                "PARAM_BATCH_CODE",
                this@LoginLandingActivity.intent.getStringExtra("PARAM_BATCH_CODE")
            )
        }

        if (this@LoginLandingActivity.intent.hasExtra("PARAM_ACTIVITY_NAME")) {
            intent.putExtra(
                "PARAM_ACTIVITY_NAME",
                this@LoginLandingActivity.intent.getStringExtra("PARAM_ACTIVITY_NAME")
            )
        }

        if (this@LoginLandingActivity.intent.hasExtra("PARAM_VIDEO_ID")) {
            intent.putExtra(
                "PARAM_VIDEO_ID",
                this@LoginLandingActivity.intent.getStringExtra("PARAM_VIDEO_ID")
            )
        }

        if (this@LoginLandingActivity.intent.hasExtra("PARAM_BATCH_TAB_NAME")) {
            intent.putExtra(
                "PARAM_BATCH_TAB_NAME",
                this@LoginLandingActivity.intent.getStringExtra("PARAM_BATCH_TAB_NAME")
            )
        }

        if (this@LoginLandingActivity.intent.hasExtra("OPEN_TRIAL_CLASS_REQUEST")) {
            intent.putExtra(
                "OPEN_TRIAL_CLASS_REQUEST",
                this@LoginLandingActivity.intent.getParcelableExtra<Parcelable>(
                    "OPEN_TRIAL_CLASS_REQUEST"
                )
            )
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }

    private fun validateEnteredInput() {
        // With no picked credential, a single space is validated instead.
        val input = credentialNumber?.trim() ?: " "
        // Type 1 is validated as an email. Every other type is validated as a mobile number. Only
        // valid input opens the registration flow.
        if (loginType == 1) {
            if (input.isValidEmail()) openLoginRegistration(input, loginType) else {
                showMessage(
                    getString(R.string.check_entered_email)
                )
            }
        } else {
            if (input.isValidMobile()) openLoginRegistration(input, loginType) else {
                showMessage(getString(R.string.check_entered_number))
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupClickListeners() {
        binding.btnContinue.setOnClickListener {
            openLoginRegistration(lastSavedInput, loginType)
        }

        val loginOptions = binding.layoutLoginOptions
        // Leaves the quick-options panel for the manual form and offers the hint picker right
        // away.
        loginOptions.tvOtherOptions.setOnClickListener {
            binding.layoutLogin.visibility = View.VISIBLE
            loginOptions.root.visibility = View.GONE
            requestPhoneHint(loginType)
        }

        // The Truecaller result comes back through onActivityResult under request code 100.
        loginOptions.btnTruecaller.setOnClickListener {
            TruecallerSDK.getInstance().getUserProfile(this)
        }
        loginOptions.btnWhatsapp.setOnClickListener {
            OtplessManager.start(
                this,
                Uri.parse(getString(R.string.otpless_url))
            )
        }

        binding.tvExploreAsGuest.setOnClickListener {
            try {
                Analytics.logEvent(
                    "guest_exploreasguest_click",
                    HashMap<String, Any>().apply {
                        put(
                            "screen_name",
                            "login_screen"
                        )
                    },
                    this@LoginLandingActivity
                )
            } catch (e: Exception) {
                FileUtils.logException(e)
            }
            // Guest entry fetches user details only when an environment id is available.
            val environmentId = getEnvironmentId()
            environmentId?.let { viewModel.fetchUserDetails(it) }
        }

        // Clears the saved account and enters signup mode, so the visibility logic switches to the
        // fresh-login layout, then resets the input for loginType.
        binding.tvSwitchAccount.setOnClickListener {
            lastSavedInput = ""
            isSignupMode = true
            updateViewVisibility()
            binding.tvGreeting.text = getString(R.string.login_or_signup)
            updateLoginTypeUi(loginType)
        }
        binding.tvContinueWithSaved.setOnClickListener {
            openLoginRegistration(
                lastSavedInput,
                loginType,
                "continue_with_prefilled"
            )
        }

        // Tapping the input field triggers the continue button's action.
        binding.etLoginInput.setOnClickListener {
            binding.btnContinue.callOnClick()
        }
        binding.ivIcon.setOnClickListener {}

    }

    /**
     * When alternate options are not NO, the subtitle becomes the clickable prompt built by
     * buildHintText, with the email variant for any non-zero type. Otherwise it is a plain prompt.
     * LinkMovementMethod is what lets the ClickSpan receive taps.
     */
    private fun setupInputHint(type: Int) {
        val hintText: SpannableStringBuilder? = when {
            type == 0 -> if (!showAlternateOptions.isNo()) {
                buildHintText(false)
            } else {
                binding.tvSubtitle.text =
                    getString(R.string.enter_your_mobile_number)
                null
            }

            else -> if (!showAlternateOptions.isNo()) {
                buildHintText(true)
            } else {
                binding.tvSubtitle.text =
                    getString(R.string.enter_your_email_address)
                null
            }
        }

        hintText?.let {
            binding.tvSubtitle.text = it
        }
        binding.tvSubtitle.movementMethod = LinkMovementMethod.getInstance()
        binding.tvSubtitle.highlightColor = Color.TRANSPARENT
    }

    /**
     * Handles three request codes: 100 for Truecaller, 70 for the immediate in-app update and 200
     * for the credential hint picker.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 100) {
            // The SDK may have been cleared, for example by showSnackBar, so it is initialised
            // again before the result is forwarded.
            TruecallerSDK.init(trueScope)
            TruecallerSDK.getInstance().onActivityResultObtained(
                this,
                requestCode,
                resultCode,
                data
            )
        }
        // Any result code other than -1 restarts the update as mandatory.
        if (requestCode == 70 && resultCode != -1) {
            checkInAppUpdate(true)
        }
        if (requestCode == 200 && resultCode == RESULT_OK) {
            val credentialPickerData =
                data?.getParcelableExtra<Credential>("com.google.android.gms.credentials.Credential")
            if (credentialPickerData != null) {
                if (loginType == 0) {
                    // Normalises the number: a leading 0 is dropped, then a bare ISO prefix, then
                    // a "+"-prefixed one. With countryIso "91", "+919876543210" skips the first
                    // two checks and loses three characters, leaving "9876543210".
                    var phoneId = credentialPickerData.id
                    if (phoneId.hasText()) {
                        if (phoneId.startsWith("0")) {
                            phoneId = phoneId.substring(1)
                        } else if (countryIso.isNotEmpty() && phoneId.startsWith(countryIso)) {
                            phoneId = phoneId.substring(countryIso.length)
                        } else if (countryIso.isNotEmpty() && phoneId.startsWith("+$countryIso")) {
                            phoneId = phoneId.substring(countryIso.length + 1)
                        }
                        // The org's mobile regex may be absent. credentialNumber is only replaced
                        // when the pattern matches.
                        val regex = viewModel.dataManager.getOrgSettings()?.data?.mobileRegex?.let {
                            Regex(
                                it
                            )
                        }
                        if (phoneId.matchesMobilePattern(
                                regex
                            )
                        ) {
                            credentialNumber = phoneId
                        }
                    }
                } else if (credentialPickerData.id.isValidEmail()) {
                    credentialNumber = credentialPickerData.id
                }
            }
            // Runs for every OK result, even when nothing new was stored, and then checks whatever
            // credentialNumber holds.
            validateEnteredInput()
        }
    }

    override fun onBackPressed() {
        // OTPless handles the back press first when its UI is showing.
        if (OtplessManager.onBackPressed(this)) {
            return
        }
        super.onBackPressed()
    }

    /**
     * The order matters. readIntentExtras needs viewModel, the observers must be attached before
     * the fetch, and trueScope must exist before setupScreen can call isTruecallerUsable.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LoginLandingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        viewModel = ViewModelProvider(this, vmFactory).get(LoginViewModel::class.java)
        readIntentExtras()
        observeViewModel()
        trueScope = buildTruecallerScope()
        TruecallerSDK.init(trueScope)
        OtplessManager.init(this) { onOtplessResult(it) }
        googleApiClient =
            GoogleApiClient.Builder(this).addApi(Auth.CREDENTIALS_API).build()

        // Settings are fetched only for a logged-out user with nothing cached. The orgSettings
        // observer then finishes the setup.
        if (!viewModel.isLoggedIn() && viewModel.dataManager.getOrgSettings() == null) {
            val deviceId = getAndroidDeviceId()
            val timeZone = TimeZone.getDefault().id
            viewModel.fetchSettings(deviceId, timeZone)
        } else {
            setupScreen()
            if (singleImageEnabled.isYes()) {
                binding.layoutSingleImage.visibility = View.VISIBLE
                binding.tvLoginText.setVisibility(
                    (viewModel.dataManager.getOrgSettings()?.data?.isSingleImageEnabled?.isYes()
                        .toVisibility())
                )
                binding.tvLoginText.text = viewModel.dataManager.getOrgSettings()?.data?.loginText
            } else {
                setupViewPager()
            }
        }

        // Non-link launches with no snackbar extra get the quick-options panel when WhatsApp or
        // Truecaller is available. Truecaller is opened automatically unless the is_apk resource
        // is true, in which case its button is hidden.
        if (intent.action == null) {
            if (!viewModel.isLoggedIn() && !intent.hasExtra("PARAM_SNACK_BAR")
                && (isWhatsAppInstalled || isTruecallerUsable())
            ) {
                binding.layoutLogin.visibility = View.GONE
                val loginOptions: IncludeLoginOptionsBinding = binding.layoutLoginOptions
                loginOptions.root.visibility = View.VISIBLE
                if (isTruecallerUsable() && !getString(co.valmera.app.R.string.is_apk).isTrue()) {
                    loginOptions.btnTruecaller.performClick()
                } else {
                    loginOptions.btnTruecaller.visibility = View.GONE
                }

                if (!isWhatsAppInstalled) {
                    loginOptions.btnWhatsapp.visibility = View.GONE
                }
            }
        }

        // The redirect URL is built from two string resources. verifyIntent checks the launch
        // intent for a returning OTPless result.
        OtplessManager.setRedirectUrl(
            getString(
                co.valmera.app.R.string.otpless_redirect_url,
                getString(R.string.otpless_package_name)
            )
        )
        OtplessManager.verifyIntent(this, intent) { onOtplessResult(it) }
    }

    /**
     * Stops the auto-slide loop and releases the Truecaller SDK before the activity is torn down.
     */
    override fun onDestroy() {
        binding.viewPager.removeCallbacks(slideRunnable)
        TruecallerSDK.clear()
        super.onDestroy()
    }

    /**
     * Handles only OTPless verification and four-or-more-segment live-class links. setIntent is
     * not called, so handleLiveClassLink writes its extra onto the original intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        OtplessManager.verifyIntent(this, intent) { onOtplessResult(it) }

        if (intent != null && intent.data != null) {
            val pathSegments = intent.data!!.pathSegments
            if (pathSegments != null && pathSegments.size > 3 && (pathSegments[1] == "lc" || pathSegments[1] == "lcs")) {
                handleLiveClassLink(pathSegments)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs only while no update manager exists. Availability value 3 starts an immediate
        // update with request code 70 and clears the application's checkForUpdate flag. Otherwise,
        // install status 11 shows the restart prompt.
        if (appUpdateManager == null) {
            appUpdateManager = AppUpdateManagerFactory.create(this)
            val appUpdateInfoTask = appUpdateManager?.appUpdateInfo
            appUpdateInfoTask?.addOnSuccessListener { appUpdateInfo ->
                if (appUpdateInfo.updateAvailability() == 3) {
                    (application as ValmeraApplication).checkForUpdate = false
                    try {
                        appUpdateManager?.startUpdateFlowForResult(
                            appUpdateInfo,
                            AppUpdateType.IMMEDIATE,
                            this@LoginLandingActivity,
                            70
                        )
                    } catch (e: IntentSender.SendIntentException) {
                        FileUtils.logException(e)
                    }
                } else {
                    if (appUpdateInfo.installStatus() == 11) {
                        showUpdateDownloadedDialog()
                    }
                }
            }
        }
        // The force-update check runs only on the first launch and when the is_apk flag is on.
        // handleForceUpdate clears the first-launch flag.
        if (ValmeraApplication.isFirstLaunch && getString(co.valmera.app.R.string.is_apk).isFlagOn()) {
            viewModel.checkForceUpdate(
                getString(co.valmera.app.R.string.valmera_org_code),
                AppInfo.getVersionName()
            )
        }
    }

    /**
     * Three onboarding pages, each a LoginFragment created for its position from 0 to 2.
     */
    inner class OnboardingPagerAdapter(fa: FragmentActivity) : FragmentStateAdapter(fa) {
        override fun getItemCount(): Int = 3
        override fun createFragment(position: Int): LoginFragment =
            LoginFragment.newInstance(position)
    }
}

/*
 * Plays one course video: either an offline download, or an HLS stream, or, when the content has a
 * manifest URL, a Widevine DRM source that first checks its license and, if the license is not
 * valid, asks SpeedViewModel for fresh DRM URLs. onCreate reads the CourseItem extra and then
 * builds a player, unless isAdbEnabled() is true, in which case it only shows a dialog. Both
 * player builders end with setupControlViews, setupListeners and startProgressTimer, in that
 * order, because the listeners and the speed menu bind to views that setupControlViews looks up. A
 * one-second RxJava timer shares watchedSeconds, isPlaying and contentDurationMs with
 * sendWatchUpdate to enforce duration limits and to report views. closePlayer is the single
 * shutdown path: it sends a final report to SubscriberUpdateService, then releases the player and
 * finishes.
 */
package co.valmera.app.ui.common.offline.player

import android.animation.ValueAnimator
import android.annotation.TargetApi
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.util.Base64
import android.util.Rational
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.drm.DrmSession
import androidx.media3.exoplayer.drm.DrmSessionManager
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.offline.DownloadHelper
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.trackselection.RandomTrackSelection
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerControlView
import co.valmera.app.ui.base.ResourceState
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.jwplayer.updatesubscriberservice.SubscriberUpdateService
import co.valmera.app.ui.common.offline.manager.OfflineDownloadManager
import com.bumptech.glide.Glide
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import databinding.ExoPlayerBinding
import databinding.SpeedMenuBinding
import dialogs.ConfirmationDialog
import dialogs.InfoDialog
import models.CourseItem
import utils.ViewUtils as ScreenUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import playbackspeed.SpeedMenuClickListener
import co.valmera.app.ui.common.offline.player.SpeedOption
import constants.AppConstants
import utils.InfoValueChecks
import utils.HarmfulPackageChecker
import utils.RotationViewHelper

/**
 * Implements Player.Listener so that isPlaying follows the player, and View.OnTouchListener so
 * that the rewind and fast-forward icons animate before their click runs.
 */
class ExoPlayerActivity : BaseActivity(), Player.Listener, View.OnTouchListener {

    private lateinit var binding: ExoPlayerBinding

    /**
     * Replaced on each run of initPlayer or setupDrmPlayer and null until one of them finishes, so
     * every use goes through a safe call.
     */
    private var player: ExoPlayer? = null
    private var downloadManager: OfflineDownloadManager? = null
    var content: CourseItem? = null
    /**
     * Allowed play time in milliseconds, copied from content.duration only for offline content (-1
     * when that is null). For example, 120000 makes the timer end the session after 120 counted
     * seconds.
     */
    private var contentDurationMs: Long = 0
    /**
     * True when the PARAM_TYPE extra is -1 or missing. It gates the duration copy, the
     * download-request source and the start, watch, stop and offline-view reports.
     */
    private var isOfflineContent = true
    private var isFullscreen = false
    private var isInPip = false
    /**
     * Set when onResume pauses for ADB, so that the next onResume without ADB or extra displays
     * rebuilds the player before starting playback.
     */
    private var resumePending = false
    /**
     * Follows onIsPlayingChanged, but pausePlayer and startPlayback also set it at once. The timer
     * counts only the seconds in which it is true.
     */
    private var isPlaying = false
    /**
     * Whole seconds counted by the timer while playing. It is converted to milliseconds for the
     * expiry check and for sendWatchUpdate.
     */
    private var watchedSeconds = 0L

    /**
     * Built in onCreate after the ADB check, so it stays null when onCreate returns early.
     * handleSessionExpired shows it.
     */
    private var restrictionDialog: ConfirmationDialog? = null
    /**
     * Holds the progress timer so that closePlayer and handleSessionExpired can stop its ticks.
     */
    private var timerDisposable: Disposable? = null
    private var speedPopup: PopupWindow? = null
    /**
     * The option whose menu row is clicked again whenever setupSpeedMenu rebuilds the menu. It
     * starts as the 1X entry.
     */
    private var selectedSpeed: SpeedOption? = null
    lateinit var viewModel: SpeedViewModel
    /**
     * Cancelled in closePlayer. It runs the harmful-app check and brings the DRM setup back to the
     * main thread from its IO coroutine.
     */
    private val scope: CoroutineScope = MainScope()

    private var speedOptions = ArrayList<SpeedOption>()
    private var watermarkEnabled = false
    /**
     * Never below 1: a multiplier of 0.5 stores 1f here, while 2.0 stores 2f.
     */
    private var playbackSpeed = 1.0f
    /**
     * Maps a view id to whether ACTION_DOWN landed on that view, so that ACTION_UP clicks only
     * after a matching down.
     */
    private val pressedViews = mutableMapOf<Int, Boolean>()

    // ── Custom view references ────────────────────────────────────────────
    private var ivBack: View? = null
    private var ivRewind: ImageView? = null
    private var ivFastForward: ImageView? = null
    private var tvTitle: TextView? = null
    private var tvLeftTime: TextView? = null
    private var tvSpeed: TextView? = null
    private var tvFullscreenState: TextView? = null
    private var llQuality: View? = null
    private var llSpeed: View? = null
    private var llFullscreen: View? = null
    private var ivPlayPause: ImageView? = null
    private var progressBar: DefaultTimeBar? = null
    private var playerControlView: PlayerControlView? = null

    companion object {
        /**
         * Static, so it is shared by every instance. It controls RotationViewHelper in pausePlayer
         * and startPlayback and the visibility of rotationView in onCreate.
         */
        private var sDebugEnabled = false

        /**
         * Nullable type and watermark are stored as boxed values. A null type is read back in
         * onCreate as the default -1, which marks the content offline, and a null watermark is
         * read back as 0.
         */
        fun createIntent(
            context: Context,
            content: CourseItem,
            type: Int?,
            watermark: Int?
        ): Intent = Intent(context, ExoPlayerActivity::class.java)
            .putExtra("PARAM_CONTENT", content)
            .putExtra("PARAM_TYPE", type)
            .putExtra("PARAM_WATERMARK", watermark)

        /**
         * Affects RotationViewHelper from the next pause or start, and the rotation view only in
         * the next onCreate.
         */
        fun setDebugEnabled(enabled: Boolean) {
            sDebugEnabled = enabled
        }
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // FLAG_SECURE keeps the window out of screenshots and non-secure displays. It is set
        // before the content view is attached.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )

        binding = ExoPlayerBinding.inflate(layoutInflater)
        setContentView(binding.rootLayout)

        // Must come before observeDrmSignature and any DRM fetch, both of which use viewModel.
        initViewModel()
        // May be null. Every later read of content uses a safe call.
        content = intent?.getSerializableExtra("PARAM_CONTENT") as? CourseItem

        // On this path no download manager, restriction dialog or player is created. onResume then
        // sets resumePending, so a later resume without ADB builds the player.
        if (isAdbEnabled()) {
            showContentDialog()
            return
        }

        restrictionDialog = ConfirmationDialog.newInstance(
            "",
            getString(R.string.ok),
            resources.getString(R.string.video_restriction_title),
            resources.getString(R.string.video_restriction_text)
        )

        downloadManager = (application as ValmeraApplication).getOfflineDownloadManager()
        // Offline means the type extra is absent or null.
        isOfflineContent = intent.getIntExtra("PARAM_TYPE", -1) == -1

        // The launcher icon is loaded into the watermark view only when the extra equals YES.
        watermarkEnabled =
            intent.getIntExtra("PARAM_WATERMARK", 0) == AppConstants.YesNo.YES.getValue()

        setupSpeedOptions()
        hideSystemUiIfFocused()

        if (watermarkEnabled) {
            binding.watermark.apply {
                Glide.with(this@ExoPlayerActivity)
                    .load(R.mipmap.ic_launcher)
                    .into(this)
            }
        }

        // A non-empty manifest URL selects the DRM path. Otherwise initPlayer builds an offline or
        // HLS source straight away.
        if (ScreenUtils.isNotNullOrEmpty(content?.manifestUrl)) {
            initPlayerWithDrmCapabilities()
        } else {
            initPlayer(intent)
        }

        loadBlockedPackages()
        binding.rotationView.visibility = ScreenUtils.toVisibility(sDebugEnabled)

        // Registering the observer here is early enough: the DRM fetch starts only from a
        // coroutine that resumes on the main thread, which happens after onCreate returns.
        observeDrmSignature()
    }

    override fun onDestroy() {
        // Destruction goes through the same shutdown as the back press and the back icon.
        closePlayer()
        super.onDestroy()
    }

    /**
     * Does not call super; closePlayer sets the result and finishes the activity itself.
     */
    override fun onBackPressed() {
        closePlayer()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Landscape means fullscreen. setFullscreen also locks the orientation to match.
        isFullscreen = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        setFullscreen(isFullscreen)
        // When system auto-rotate is on, this undoes the landscape or portrait lock set by
        // setFullscreen, so the sensor can rotate the screen again.
        if (Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Rebuilds the player for the content already held. The new intent feeds only abr_algorithm
     * and prefer_extension_decoders on the non-DRM path.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (ScreenUtils.isNotNullOrEmpty(content?.manifestUrl)) {
            initPlayerWithDrmCapabilities()
        } else {
            initPlayer(intent)
        }
    }

    public override fun onPause() {
        super.onPause()
        // In picture-in-picture the video keeps playing while the activity is paused.
        if (!isInPip) pausePlayer()
    }

    public override fun onResume() {
        super.onResume()

        val dm = getSystemService(DISPLAY_SERVICE) as DisplayManager
        // More than one display counts as casting. The player pauses and the cast dialog appears
        // only if the stored restriction is YES, and playback is not restarted on this path.
        if (dm.displays.size > 1) {
            if (ScreenUtils.isYes(getScreenCastRestriction())) {
                pausePlayer()
                showCastDialog()
            }
        } else if (isAdbEnabled()) {
            // Remembers that the player must be rebuilt once ADB is no longer reported.
            resumePending = true
            pausePlayer()
            showContentDialog()
        } else {
            dismissCastDialog()
            dismissContentDialog()

            if (resumePending) {
                resumePending = false
                if (ScreenUtils.isNotNullOrEmpty(content?.manifestUrl)) {
                    initPlayerWithDrmCapabilities()
                } else {
                    initPlayer(intent)
                }
            }

            // Also runs on the first resume, before the DRM player exists. That player starts
            // anyway because its builder sets playWhenReady to true.
            startPlayback()
        }

        // Re-checks installed apps on every resume, since they may have changed while the activity
        // was in the background.
        loadBlockedPackages()
    }

    public override fun onStop() {
        super.onStop()
        pausePlayer()
        // When the activity stops from picture-in-picture, closePlayer may not run, so the
        // duration-limited watch report is sent here.
        if (isOfflineContent && isInPip && content?.limitDuration == AppConstants.YesNo.YES.getValue()) {
            sendWatchUpdate()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemUiIfFocused()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Enters a 2:1 picture-in-picture window when the device supports it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
        ) {
            val pip = PictureInPictureParams.Builder()
                .setAspectRatio(Rational(2, 1))
                .build()
            // Set before entering, because onPause follows and would otherwise pause the player.
            isInPip = true
            enterPictureInPictureMode(pip)
        }
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration
    ) {
        // The Configuration overload of super exists only from API 26, so super is called only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        }
        isInPip = isInPictureInPictureMode
        // Hides the controller in the small window and brings it back on return.
        binding.playerView.setUseController(!isInPictureInPictureMode)
    }

    // ── Player.Listener ───────────────────────────────────────────────────────

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        this.isPlaying = isPlaying
    }

    override fun onPlayerError(error: PlaybackException) {
        if (error is ExoPlaybackException && error.type == ExoPlaybackException.TYPE_SOURCE) {
            val isDrm = error.cause is DrmSession.DrmSessionException
        }
    }

    // ── click handler ───────────────────────────────────────────

    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        // Returning true on ACTION_DOWN claims the gesture so that ACTION_UP is delivered. An
        // ACTION_UP without a recorded down returns false and does not click.
        return when (event!!.action) {
            MotionEvent.ACTION_DOWN -> {
                view?.id?.let { pressedViews[it] = true }
                true
            }
            MotionEvent.ACTION_UP -> {
                if (view != null && pressedViews[view.id] == true) {
                    pressedViews[view.id] = false
                    animateTap(view)
                    // The click runs after the tap animation has started.
                    view.performClick()
                    true
                } else {
                    false
                }
            }
            else -> false
        }
    }

    /**
     * Runs on scope, so closePlayer cancels a check that is still pending.
     */
    fun onBlockedPackagesFetched(blockedPackages: ArrayList<String>) {
        scope.launch {
            val harmfulPackageChecker = HarmfulPackageChecker(this@ExoPlayerActivity)

            harmfulPackageChecker.checkHarmfulApps(
                blockedPackages,
                HarmfulAppsCallback(this, this@ExoPlayerActivity)
            )
        }
    }

    /**
     * Reads a JSON string list from the blocked_packages preferences. An empty or missing value
     * does nothing, and a parse error is logged to Crashlytics instead of being thrown.
     */
    private fun loadBlockedPackages() {
        val json: SharedPreferences? = this@ExoPlayerActivity.getSharedPreferences("blocked_packages", 0)
        val packages: String? = json?.getString("packages", null)
        if (TextUtils.isEmpty(packages).not()) {
            try {
                // TypeToken keeps the generic ArrayList<String> type that Gson needs.
                val type: Type = object : TypeToken<ArrayList<String>>() {}.type
                val list = Gson().fromJson<ArrayList<String>>(packages, type)
                onBlockedPackagesFetched(list)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().log(e.message ?: "Exception while parsing blocked packages in ExoPlayerActivity:184")
            }
        }
    }

    // ── Utility ───────────────────────────────────────────────────────────────

    fun closePlayer() {
        pausePlayer()
        // Duration-limited offline content sends the watch report and other offline content sends
        // the stop report. Streamed content sends neither.
        if (isOfflineContent) {
            if (content?.limitDuration == AppConstants.YesNo.YES.getValue()) {
                sendWatchUpdate()
            } else {
                sendStopUpdate()
            }
        }
        timerDisposable?.dispose()
        player?.release()
        // Returns RESULT_OK with an empty intent on every exit path.
        setResult(RESULT_OK, Intent())
        scope.cancel()
        finish()
    }

    fun pausePlayer() {
        if (sDebugEnabled) {
            RotationViewHelper.stop()
        }
        player?.playWhenReady = false
        // Set right away rather than waiting for onIsPlayingChanged, so the timer stops counting
        // at once.
        isPlaying = false
    }

    private fun startPlayback() {
        if (sDebugEnabled) {
            RotationViewHelper.start(this, binding.playerView, binding.rotationView, lifecycleScope)
        }
        player?.playWhenReady = true
        isPlaying = true
    }

    /**
     * Type 1 report. The count goes down by one and the offline views go up by one: count 3
     * becomes 2, a null count becomes 0, and null offline views become 1.
     */
    private fun sendStartUpdate() {
        Intent(this, SubscriberUpdateService::class.java).apply {
            putExtra("PARAM_TYPE", 1)
            putExtra("PARAM_ID", content?.id)
            putExtra("PARAM_TIME_STAMP", InfoValueChecks.getCurrentTime("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"))
            putExtra("PARAM_COUNT", (content?.count ?: 1) - 1)
            putExtra("PARAM_OFFLINE_VIEW", (content?.offlineViews ?: 0) + 1)
            startUpdateService(this)
        }
    }

    /**
     * Type 2 report. With contentDurationMs 600000 and 90 watched seconds, PARAM_DURATION is
     * 510000 and PARAM_CURRENT_WATCH_DURATION is the prior watchDuration plus 90000.
     */
    private fun sendWatchUpdate() {
        Intent(this, SubscriberUpdateService::class.java).apply {
            putExtra("PARAM_TYPE", 2)
            putExtra("PARAM_ID", content?.id)
            putExtra("PARAM_TIME_STAMP", InfoValueChecks.getCurrentTime("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"))
            putExtra("PARAM_DURATION", contentDurationMs - TimeUnit.SECONDS.toMillis(watchedSeconds))
            putExtra(
                "PARAM_CURRENT_WATCH_DURATION",
                (content?.watchDuration ?: 0L) + TimeUnit.SECONDS.toMillis(watchedSeconds)
            )
            // A null player puts a null position into the extra.
            putExtra("PARAM_LAST_SEEK", player?.currentPosition)
            startUpdateService(this)
        }
    }

    /**
     * Type 3 report, sent by closePlayer for offline content without a duration limit. It carries
     * only the id, the time and the position.
     */
    private fun sendStopUpdate() {
        Intent(this, SubscriberUpdateService::class.java).apply {
            putExtra("PARAM_TYPE", 3)
            putExtra("PARAM_ID", content?.id)
            putExtra("PARAM_TIME_STAMP", InfoValueChecks.getCurrentTime("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"))
            putExtra("PARAM_LAST_SEEK", player?.currentPosition)
            startUpdateService(this)
        }
    }

    /**
     * Type 5 report. It sends the same incremented offline-view count as sendStartUpdate.
     */
    private fun sendOfflineViewUpdate() {
        Intent(this, SubscriberUpdateService::class.java).apply {
            putExtra("PARAM_TYPE", 5)
            putExtra("PARAM_ID", content?.id)
            putExtra("PARAM_OFFLINE_VIEW", (content?.offlineViews ?: 0) + 1)
            startUpdateService(this)
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private fun hideSystemUi() {
        // Sticky immersive mode hides the status and navigation bars. They reappear for a moment
        // after a swipe and then hide again.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LOW_PROFILE
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    }

    /**
     * Calls hideSystemUi with no check of its own. onWindowFocusChanged calls it only when
     * hasFocus is true, and onCreate calls it directly.
     */
    private fun hideSystemUiIfFocused() {
        hideSystemUi()
    }

    private fun initViewModel() {
        // Injection must happen before vmFactory is read on the next line.
        getActivityComponent().inject(this)
        viewModel = ViewModelProvider(this, vmFactory).get(SpeedViewModel::class.java)
    }

    private fun observeDrmSignature() {
        viewModel.getSignatureLiveData().observe(this) { resource ->
            when (resource.status) {
                ResourceState.LOADING -> showProgress()
                ResourceState.ERROR -> {
                    hideProgress()
                    showExpiredDialog()
                }
                ResourceState.SUCCESS -> {
                    hideProgress()
                    resource.data?.drmUrls?.let { drm ->
                        content?.manifestUrl = drm.manifestUrl
                        content?.licenseUrl = drm.licenseUrl
                        content?.assetId = drm.assetId
                    }
                    initPlayerDrm()
                }
                else -> {}
            }
        }
    }

    /**
     * A null option is ignored. The speed warning appears only above 1.5 (1.5 itself does not
     * trigger it), only for DRM content, and only if it has not been shown in this process.
     */
    private fun applySpeed(speed: SpeedOption?) {
        if (speed == null) return
        player?.setPlaybackParameters(speed.multiplier?.let { PlaybackParameters(it) }!!)

        val rawSpeed = speed.multiplier ?: 1f
        playbackSpeed =
            if (rawSpeed <= 1f) 1f
            else {
                if (rawSpeed > 1.5f &&
                    ScreenUtils.isNotNullOrEmpty(content?.manifestUrl) &&
                    !ValmeraApplication.speedWarningShown
                ) {
                    showSpeedWarning()
                }
                rawSpeed
            }

        // The label's first word becomes the text, so "1X NORMAL" shows as "1X".
        tvSpeed?.text = getString(
            R.string.speed,
            speed.label?.split(" ")?.getOrNull(0)
        )
        selectedSpeed = speed
    }

    fun showExpiredDialog() {
        val confirmDialog = ConfirmationDialog.newInstance(
            getString(R.string.cancel),
            getString(R.string.ok),
            getString(R.string.video_expired),
            getString(R.string.offline_drm_license_video_sync_dialog_message)
        )
        // The dialog offers cancel and ok; NetworkRetryDialogListener handles the buttons.
        confirmDialog.setListener(NetworkRetryDialogListener(confirmDialog, this))
        confirmDialog.show(supportFragmentManager, ConfirmationDialog.TAG)
    }

    /**
     * The timer calls this when time runs out. Disposing the timer inside its own tick stops
     * further calls, and the isVisible check keeps the dialog from being shown twice.
     */
    private fun handleSessionExpired() {
        pausePlayer()
        timerDisposable?.dispose()
        restrictionDialog?.let {
            if (!it.isVisible) {
                it.setListener(DismissDialogListener(it, this))
                it.show(supportFragmentManager, ConfirmationDialog.TAG)
            }
        }
    }

    private fun showSpeedWarning() {
        val title = getString(R.string.speed_warning_title)
        val description = getString(R.string.speed_warning_desc)
        val buttonText = getString(R.string.okay)
        val dialog = InfoDialog(
            this,
            1,
            R.drawable.icon_speed_warning,
            title,
            description,
            buttonText,
            SpeedWarningDialogListener(),
            false,
            ""
        )
        dialog.setCancelable(false)
        if (!dialog.isShowing) {
            dialog.show()
        }
        // Process-wide flag, so applySpeed shows the warning at most once until the process
        // restarts.
        ValmeraApplication.speedWarningShown = true
    }

    // ── Player setup ───────────────────────────────────────────────────────────

    private fun setupSpeedMenu() {
        // llSpeed is set by setupControlViews. Until then there is nothing to attach the menu to.
        if (llSpeed == null) return

        val inflater = LayoutInflater.from(this)
        val menuBinding = SpeedMenuBinding.inflate(inflater)

        speedPopup = PopupWindow(
            menuBinding.root,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        ).apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        // Math.random is in [0,1), so the base lies between 7 and 106. Row ids are index plus
        // base, for example 0 to 6 plus 42 gives 42 to 48.
        val randomId = randomViewIdBase()

        // The listener receives an index-to-option lookup, the applySpeed callback, the same id
        // base used for the rows, and the popup.
        val itemClick = SpeedMenuClickListener(
            { index: Int -> speedOptions.getOrNull(index) },
            { option: SpeedOption? -> applySpeed(option) },
            randomId,
            speedPopup
        )

        var trackItem: View? = null
        // Clears rows left from an earlier build, because setupListeners runs again whenever a
        // player is rebuilt.
        menuBinding.menuContainer?.removeAllViews()

        speedOptions.forEachIndexed { index, option ->
            val v = inflater.inflate(R.layout.menu_item_simple_tv, menuBinding.menuContainer, false).apply {
                id = index + randomId
                (this as? TextView)?.text = option.label
                setOnClickListener(itemClick)
            }
            menuBinding.menuContainer?.addView(v)

            // selectedSpeed is one of the objects in speedOptions, so exactly one row matches.
            if (option == selectedSpeed) {
                trackItem = v
            }
        }

        // Fires itemClick on the row for selectedSpeed (the 1X row at first), so a rebuilt menu
        // starts from the previous choice.
        trackItem?.performClick()
    }

    private fun showSpeedPopup(view: View) {
        // Anchored to the progress bar's window at the bottom. The controller is hidden so it does
        // not cover the menu.
        speedPopup?.showAtLocation(
            playerControlView?.findViewById<View>(R.id.exo_progress),
            Gravity.BOTTOM,
            0,
            0
        )
        playerControlView?.hide()
    }

    private fun setupListeners() {
        // Each newly built player gets this activity as its listener.
        player?.addListener(this)

        binding.playerView.apply {
            visibility = View.VISIBLE
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        }

        setupSpeedMenu()

        llSpeed?.apply {
            setOnClickListener { showSpeedPopup(it) }
        }

        llFullscreen?.setOnClickListener {
            onFullscreenClick(it)
        }

        ivBack?.setOnClickListener {
            onBackClick(it)
        }

        // Rewind and fast-forward get touch listeners rather than click listeners, so onTouch can
        // animate them before performClick.
        ivRewind?.setOnTouchListener(this)
        ivFastForward?.setOnTouchListener(this)
    }

    private fun onFullscreenClick(view: View) {
        setFullscreen(!isFullscreen)
    }

    private fun onBackClick(view: View) {
        closePlayer()
    }

    private fun initPlayer(intent: Intent?) {
        if (isOfflineContent) {
            // Streamed content keeps the earlier value of contentDurationMs.
            contentDurationMs = content?.duration ?: -1L
        }

        // A missing or "default" extra selects adaptive track selection and "random" selects
        // random selection. Any other value shows a toast and finishes before a player is built.
        val abrAlgorithm = intent?.getStringExtra("abr_algorithm")
        val trackSelectionFactory: ExoTrackSelection.Factory = when (abrAlgorithm) {
            null, "default" -> AdaptiveTrackSelection.Factory()
            "random" -> RandomTrackSelection.Factory()
            else -> {
                showToast(R.string.error_unrecognized_abr_algorithm)
                finish()
                return
            }
        }

        val preferExtensionDecoders =
            intent?.getBooleanExtra("prefer_extension_decoders", false) ?: false
        val renderersFactory = (application as ValmeraApplication).createRenderersFactory(preferExtensionDecoders)
        val trackSelector = DefaultTrackSelector(this, trackSelectionFactory)

        // Seeking forward and back moves 10 seconds, which matches the rewind and fast-forward
        // icons.
        player = ExoPlayer.Builder(this, renderersFactory)
            .setTrackSelector(trackSelector)
            .setSeekForwardIncrementMs(10000L)
            .setSeekBackIncrementMs(10000L)
            .build()
            .apply {
                playWhenReady = true
            }

        binding.playerView.player = player

        (application as ValmeraApplication).setEncryptionKey(content?.encryptionKey ?: "")
        (application as ValmeraApplication).setEncrypted(
            content?.encryptionFlag?.let { ScreenUtils.isYes(it) } == true
        )
        (application as ValmeraApplication).setEncryptionVersion(content?.encryptionVersion ?: 0)

        // These factories are created after the encryption key, flag and version have been set on
        // the application.
        val dataSourceFactory = (application as ValmeraApplication).createOfflineFactory()
        val httpDataSourceFactory = (application as ValmeraApplication).createHttpFactory()

        var mediaSource: MediaSource? = null

        if (isOfflineContent) {
            // An offline source exists only if the download manager has a request for content.url.
            // Otherwise the player is never prepared, but the controls and the timer are still set
            // up.
            downloadManager?.getDownloadRequest(Uri.parse(content?.url))?.let { request ->
                mediaSource = DefaultMediaSourceFactory(dataSourceFactory).createMediaSource(request.toMediaItem())
            }
        } else {
            // Streamed content is always treated as HLS.
            mediaSource = HlsMediaSource.Factory(
                httpDataSourceFactory
            ).createMediaSource(
                MediaItem.fromUri(Uri.parse(content?.url))
            )
        }

        isFullscreen = false
        mediaSource?.let {
            player?.setMediaSource(it)
            player?.prepare()
            // Resumes from the stored position, or from 0 when none is stored.
            player?.seekTo(content?.lastSeek ?: 0L)
        }

        setupControlViews()
        setupListeners()
        startProgressTimer()
    }

    private fun setupControlViews() {
        // Looks up the custom controller layout inside playerView, so it must run after the view
        // is bound.
        playerControlView = binding.playerView.findViewById(R.id.exo_controller)

        ivPlayPause = playerControlView?.findViewById(R.id.exo_play_pause)
        ivRewind = playerControlView?.findViewById(R.id.exo_rew)
        ivFastForward = playerControlView?.findViewById(R.id.exo_ffwd)
        llFullscreen = playerControlView?.findViewById(R.id.ll_fullscreen)
        progressBar = playerControlView?.findViewById(R.id.exo_progress)
        ivBack = playerControlView?.findViewById(R.id.iv_back)
        llQuality = playerControlView?.findViewById(R.id.ll_quality)
        llSpeed = playerControlView?.findViewById(R.id.ll_speed)
        tvTitle = playerControlView?.findViewById(R.id.tv_video_title)

        tvLeftTime = playerControlView?.findViewById(R.id.tv_left_time)
        tvFullscreenState = playerControlView?.findViewById(R.id.tv_fullscreen_state)

        tvSpeed = playerControlView?.findViewById(R.id.tv_speed)

        tvTitle?.text = content?.title
        tvSpeed?.text = getString(R.string.speed, "1X")
        // The remaining-time label and the quality option stay hidden in this player.
        tvLeftTime?.visibility = ScreenUtils.toVisibility(false)
        llQuality?.visibility = ScreenUtils.toVisibility(false)

        binding.playerView.setUseController(true)
    }

    /** Polls every second to track watch time and enforce duration / view limits. */
    private fun startProgressTimer() {
        // Local to each call, so every rebuilt player can send the start report once again.
        var tickCount = 0
        val isDurationLimited = content?.limitDuration == AppConstants.YesNo.YES.getValue()
        // No timer starts unless the duration limit or the view limit is YES.
        if (!isDurationLimited && content?.limitViews != AppConstants.YesNo.YES.getValue()) {
            return
        }

        // timer followed by repeat resubscribes after each emission, which gives one tick about
        // every second, delivered on the main thread.
        timerDisposable = Observable.timer(1L, TimeUnit.SECONDS)
            .repeat()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // The player is paused on every tick for as long as isAdbEnabled() returns true.
                if (isAdbEnabled()) {
                    pausePlayer()
                }
                if (isPlaying) {
                    watchedSeconds += 1L
                    // Counts up to 6 and then stops, so tickCount equals 5 on exactly one tick:
                    // after the fifth second of playback.
                    if (tickCount <= 5) {
                        tickCount++
                    }
                }
                // With contentDurationMs 120000, this fires once watchedSeconds reaches 120.
                if (content?.limitDuration == AppConstants.YesNo.YES.getValue() &&
                    contentDurationMs - TimeUnit.SECONDS.toMillis(watchedSeconds) <= 0L
                ) {
                    handleSessionExpired()
                }
                if (tickCount == 5) {
                    // The start and offline-view reports are sent only for view-limited offline
                    // content.
                    if (content?.limitViews == AppConstants.YesNo.YES.getValue() && isOfflineContent) {
                        sendStartUpdate()
                        sendOfflineViewUpdate()
                    }
                }
            }
    }

    // ── private ─────────────────────────────────────────────────────────

    fun initPlayerDrm() {
        // Duration and ABR handling match initPlayer, including finishing on an unknown algorithm
        // before any DRM work starts.
        if (isOfflineContent) {
            contentDurationMs = content?.duration ?: -1L
        }

        val abrAlgorithm = intent?.getStringExtra("abr_algorithm")
        val trackSelectionFactory: ExoTrackSelection.Factory = when (abrAlgorithm) {
            null, "default" -> AdaptiveTrackSelection.Factory()
            "random" -> RandomTrackSelection.Factory()
            else -> {
                showToast(R.string.error_unrecognized_abr_algorithm)
                finish()
                return
            }
        }

        // The session manager is built off the main thread. The step back to scope means nothing
        // reaches setupDrmPlayer once closePlayer has cancelled it. A null content id gives a null
        // session manager.
        CoroutineScope(Dispatchers.IO).launch {
            val drmSessionManager = content?.id?.let { contentId ->
                OfflineDrmHelper.buildDrmSessionManager(
                    contentId,
                    content?.manifestUrl,
                    content?.licenseUrl,
                    content?.assetId ?: ""
                )
            }
            scope.launch {
                setupDrmPlayer(drmSessionManager, trackSelectionFactory)
            }
        }
    }

    private fun initPlayerWithDrmCapabilities() {
        // A valid license builds the player at once. Otherwise fetchDrmSignature runs, and its
        // SUCCESS result reaches initPlayerDrm through observeDrmSignature.
        CoroutineScope(Dispatchers.IO).launch {
            val isLicenseValid = OfflineDrmHelper.isLicenseValid(
                content?.licenseUrl,
                content?.assetId ?: ""
            )
            withContext(Dispatchers.Main) {
                if (isLicenseValid) {
                    initPlayerDrm()
                } else {
                    viewModel.fetchDrmSignature(content?.id)
                }
            }
        }
    }

    /**
     * Builds the DRM player. The media source factory hands out the given session manager, and the
     * explicit source from createMediaSourceDefaults is then set on the player.
     */
    fun setupDrmPlayer(
        drmSessionManager: DrmSessionManager?,
        adaptiveTrackSelectionFactory: ExoTrackSelection.Factory
    ) {
        val preferExtensionDecoders =
            intent?.getBooleanExtra("prefer_extension_decoders", false) ?: false
        val renderersFactory = (application as ValmeraApplication).createRenderersFactory(preferExtensionDecoders)
        val dataSourceFactory = (application as ValmeraApplication).createOfflineFactory()

        // A single-element array, so mediaSources[0] is the only source.
        val uris = arrayOf(Uri.parse(content?.manifestUrl))
        val mediaSources = Array(uris.size) { i ->
            createMediaSourceDefaults(
                uris[i],
                content?.manifestUrl,
                content?.licenseUrl,
                content?.assetId,
                dataSourceFactory,
                drmSessionManager
            )
        }
        val mediaSource = mediaSources[0]

        val mediaSourceFactory =
            DefaultMediaSourceFactory(dataSourceFactory)
                .setDrmSessionManagerProvider { drmSessionManager!! }

        val trackSelector = DefaultTrackSelector(this, adaptiveTrackSelectionFactory)

        player = ExoPlayer.Builder(this, renderersFactory)
            .setTrackSelector(trackSelector)
            .setMediaSourceFactory(mediaSourceFactory)
            .setSeekForwardIncrementMs(10000L)
            .setSeekBackIncrementMs(10000L)
            .build()
            .apply {
                playWhenReady = true
            }

        binding.playerView.player = player

        player?.setMediaSource(mediaSource)

        isFullscreen = false
        // Prepares after the source is set and then seeks to the stored position, in the same
        // order as initPlayer.
        player?.prepare()
        player?.seekTo(content?.lastSeek ?: 0L)

        setupControlViews()
        setupListeners()
        startProgressTimer()
    }

    /**
     * setupDrmPlayer passes the manifest URL as extension, the license URL as drmScheme and the
     * asset id as drmLicenseUrl.
     */
    fun createMediaSourceDefaults(
        uri: Uri,
        extension: String? = null,
        drmScheme: String? = null,
        drmLicenseUrl: String? = null,
        factory: DataSource.Factory,
        drmSessionManager: DrmSessionManager? = null,
        streamIdentifier: String? = null,
    ): MediaSource {
        // A stored download request for content.url takes priority over the given uri and carries
        // the session manager into the download source.
        val downloadRequest = downloadManager?.getDownloadRequest(Uri.parse(content?.url))
        if (downloadRequest != null) {
            return DownloadHelper.createMediaSource(
                downloadRequest,
                factory,
                drmSessionManager
            )
        }
        return when (val type = Util.inferContentType(uri, streamIdentifier)) {
            C.CONTENT_TYPE_DASH -> {
                println("TYPE DASH")
                // The DASH item takes its license URI from drmScheme and its key set id from the
                // base64-decoded drmLicenseUrl. Its media URI comes from extension.
                val drmConfig = MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                    .setLicenseUri(Uri.parse(drmScheme))
                    .setKeySetId(Base64.decode(drmLicenseUrl, Base64.DEFAULT))
                    .build()
                val dashMediaItem = MediaItem.Builder()
                    .setUri(Uri.parse(extension))
                    .setDrmConfiguration(drmConfig)
                    .setMimeType("application/dash+xml")
                    .setDrmMultiSession(true)
                    .build()

                DashMediaSource.Factory(factory)
                    .createMediaSource(dashMediaItem)
            }

            C.CONTENT_TYPE_HLS -> {
                HlsMediaSource.Factory(factory)
                    .createMediaSource(MediaItem.fromUri(uri))
            }

            C.CONTENT_TYPE_OTHER -> {
                ProgressiveMediaSource.Factory(factory)
                    .createMediaSource(MediaItem.fromUri(uri))
            }

            else -> {
                // Thrown to the caller, which for setupDrmPlayer is the main-thread coroutine.
                throw IllegalStateException("Unsupported type: $type")
            }
        }
    }

    /** Generates a base view ID for dynamic speed menu items. */
    private fun randomViewIdBase(): Int = (Math.random() * 100 + 7).toInt()

    private fun getScreenCastRestriction(): Int {
        // Returns 0 when the preference is not set.
        return getSharedPreferences("valmera_pref_app", 0).getInt("PREF_KEY_RESTRICT_SCREEN_CAST", 0)
    }

    /**
     * Builds a rotation animation for the tap-feedback icons.
     *
     * @param view The ImageView to animate.
     * @param iconRes Drawable resource handed to the animation listener.
     * @param startDelayMs Duration of the rotation.
     * @param intervalMs Handed to the animation listener.
     * @param fromDeg Starting rotation angle in degrees.
     * @param toDeg Ending rotation angle in degrees.
     */
    private fun createRotateAnimation(
        view: ImageView,
        iconRes: Int,
        startDelayMs: Long = 200L,
        intervalMs: Long = 100L,
        fromDeg: Float = 0f,
        toDeg: Float
    ): Animation = RotateAnimation(
        fromDeg,
        toDeg,
        Animation.RELATIVE_TO_SELF,
        0.5f,
        Animation.RELATIVE_TO_SELF,
        0.5f
    ).apply {
        duration = startDelayMs
        // Keeps the final angle after the rotation ends.
        fillAfter = true
        interpolator = AccelerateInterpolator()
        setAnimationListener(
            RotateAnimationListener(
                fromDegrees = fromDeg,
                toDegrees = toDeg,
                duration = intervalMs,
                view = view,
                resId = iconRes
            )
        )
    }

    /** Populates the speed options list with predefined multiplier values. */
    private fun setupSpeedOptions() {
        speedOptions = ArrayList()
        speedOptions.apply {
            // The list order sets the order of the menu rows and the index used in each row id.
            add(SpeedOption(0.5f, "0.5X"))
            add(SpeedOption(1.0f, "1X NORMAL"))
            add(SpeedOption(1.25f, "1.25X"))
            add(SpeedOption(1.5f, "1.5X"))
            add(SpeedOption(2.0f, "2X"))
            add(SpeedOption(2.25f, "2.25X"))
            add(SpeedOption(2.5f, "2.5X"))
        }
        // Index 1 is the 1X entry.
        selectedSpeed = speedOptions.getOrNull(1)
    }

    /** Triggers a fade + rotate animation on the tapped seek icon. */
    private fun animateTap(view: View) {
        // Fades the seek label in and then out over 1.5 seconds.
        val alphaAnim = ValueAnimator.ofFloat(
            0f, 0.3f, 0.7f, 1f,
            1f, 0.7f, 0.3f, 0f
        ).apply { duration = 1500L }

        // If an icon view is null, its branch has a null id and matches nothing.
        when (view.id) {
            ivFastForward?.id -> {
                // Animates only while position is less than duration. With a null player,
                // MAX_VALUE < MIN_VALUE is false, so nothing animates.
                if ((player?.currentPosition ?: Long.MAX_VALUE) < (player?.duration
                        ?: Long.MIN_VALUE)
                ) {
                    ivFastForward?.setImageResource(R.drawable.ic_fforward_blank)
                    ivFastForward?.startAnimation(
                        createRotateAnimation(
                            view = ivFastForward!!,
                            iconRes = R.drawable.ic_fforward,
                            toDeg = 45f
                        )
                    )
                    alphaAnim.addUpdateListener {
                        playerControlView?.findViewById<TextView>(R.id.tv_incr_val)
                            ?.alpha = it.animatedValue as? Float ?: 0f
                    }
                    alphaAnim.start()
                }
            }

            ivRewind?.id -> {
                // With a null player the fallback MAX_VALUE is greater than 0, so rewind still
                // animates.
                if ((player?.currentPosition ?: Long.MAX_VALUE) > 0) {
                    ivRewind?.setImageResource(R.drawable.ic_rewind_blank)
                    ivRewind?.startAnimation(
                        createRotateAnimation(
                            view = ivRewind!!,
                            iconRes = R.drawable.ic_rewind,
                            toDeg = -45f
                        )
                    )
                    alphaAnim.addUpdateListener {
                        playerControlView?.findViewById<TextView>(R.id.tv_dcr_val)
                            ?.alpha = it.animatedValue as? Float ?: 0f
                    }
                    alphaAnim.start()
                }
            }
        }
    }

    /** Toggles between fullscreen and portrait mode and updates control labels. */
    private fun setFullscreen(fullscreen: Boolean) {
        // When the activity handles orientation changes itself, the orientation request below
        // leads to onConfigurationChanged, which calls this again with the same value.
        isFullscreen = fullscreen
        val ivFullscreen = playerControlView?.findViewById<ImageView>(R.id.iv_fullscreen)

        if (isFullscreen) {
            ivFullscreen?.setImageDrawable(
                ContextCompat.getDrawable(
                    this@ExoPlayerActivity,
                    R.drawable.ayp_ic_fullscreen_exit_24dp
                )
            )
            // Both branches apply MATCH_PARENT, so only the window flags, the action bar, the icon
            // and the orientation differ.
            val params = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT
            )
            supportActionBar?.hide()
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            binding.playerView.layoutParams = params
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            isFullscreen = true
            tvFullscreenState?.text = getString(R.string.exit_fullscreen)
        } else {
            ivFullscreen?.setImageDrawable(
                ContextCompat.getDrawable(
                    this@ExoPlayerActivity,
                    R.drawable.ayp_ic_fullscreen_24dp
                )
            )
            val params = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT
            )
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
            )
            supportActionBar?.show()
            binding.playerView.layoutParams = params
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            isFullscreen = false
            tvFullscreenState?.text = getString(R.string.fullscreen)
        }
    }

    /**
     * Every report intent goes through here to SubscriberUpdateService.
     */
    private fun startUpdateService(intent: Intent) {
        this.startService(intent)
    }
}

/*
 * Plays one video in a Media3 ExoPlayer screen, from a plain HLS or MP4 URL, from a URL the
 * presenter fetches first, or from a Widevine-protected DASH manifest, and reports viewing to the
 * presenter and to analytics. onCreate reads the intent, including ACTION_VIEW deep links, and
 * builds the player; it then either starts playback itself or waits for a presenter callback.
 * startPlayback or initPlayerWithDrm then binds the custom controls, attaches the listeners and
 * starts a one-second progress timer. That timer and a 200 ms PlayerTimer share state such as
 * watchedSeconds, isPlaying and the sampling limit, and they end the session through onSessionEnd
 * or closeAndReport. Lifecycle callbacks pause, rebuild or close the player, and they hold
 * playback back on a second display, when the isAdbEnabled check holds, or when a blocked package
 * is found.
 */
package co.valmera.app.ui.common.offline.player

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.util.Rational
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.widget.ImageViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.VideoSize
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.trackselection.MappingTrackSelector
import androidx.media3.exoplayer.trackselection.RandomTrackSelection
import androidx.media3.exoplayer.upstream.DefaultAllocator
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerControlView
import androidx.media3.ui.PlayerView

import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.jwplayer.DrmUrls
import co.valmera.app.data.model.jwplayer.SubscriberData
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.offline.manager.canSelectTracks

import com.bumptech.glide.Glide
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import analytics.Analytics
import databinding.PlayerBinding
import databinding.SpeedMenuBinding
import dialogs.ConfirmationDialog
import dialogs.InfoDialog
import extensions.checkIfValueContainsData
import extensions.formatDuration
import util.isNotNull
import extensions.isPositiveNonZero
import extensions.isTrue
import extensions.toVisibility
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import playback.OnlineExoPlayerPresenter
import playback.OnlineExoPlayerView
import playbackspeed.SpeedMenuClickListener as OptionMenuAdapter
import co.valmera.app.ui.common.offline.player.SpeedOption
import playback.TrackOption
import constants.AppConstants
import utils.AppLogger
import utils.HarmfulPackageChecker
import utils.RotationViewHelper
import util.logException

import java.lang.reflect.Type
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

import javax.inject.Inject

/**
 * The activity is the player listener, the presenter's view, the touch handler for the seek
 * buttons and the controller visibility listener, so many methods below are callbacks from those
 * roles rather than direct calls.
 */
class OnlineExoPlayerActivity : BaseActivity(), Player.Listener, OnlineExoPlayerView, View.OnTouchListener,
    PlayerView.ControllerVisibilityListener {

    /**
     * Injected through setPresenter during attachPresenter. It stays null when onCreate returns
     * early at the isAdbEnabled check, so every use goes through a safe call.
     */
    private var presenter: OnlineExoPlayerPresenter<OnlineExoPlayerView>? = null
    /**
     * Built by setupSpeedMenu. The speed button's click handler in setupListeners shows it
     * anchored to the bottom, against the time bar view.
     */
    private var speedPopup: PopupWindow? = null
    /**
     * Built by setupQualityMenu once track options exist after the first READY state; until then
     * the quality button's click shows nothing.
     */
    private var qualityPopup: PopupWindow? = null

    lateinit var binding: PlayerBinding

    /**
     * Set when onResume pauses for the isAdbEnabled check. The next onResume that passes every
     * check clears it and rebuilds the player from the intent.
     */
    var wasInBackground = false

    /**
     * Created in onCreate and shown by onSessionEnd once the allowed watch time is used up; the
     * isVisible check there keeps it from being shown twice.
     */
    private var restrictionDialog: ConfirmationDialog? = null

    /**
     * The last URL handed to startPlayback. It is kept so that onPlayerError can add it to the
     * error payload, where it is written as "null" when absent.
     */
    private var signedUrl: String? = null

    /**
     * Pressed flag for each view, keyed by view id. onTouch sets it on ACTION_DOWN and treats
     * ACTION_UP as a tap only while the flag is still true, then clears it.
     */
    private val touchStates = mutableMapOf<Int, Boolean>()

    private val logTag = "OnlineExoPlayerActivity"

    /**
     * Filled by buildSpeedOptions. selectedSpeed holds the last applied entry so that a rebuilt
     * speed menu clicks that row again.
     */
    private var speedOptions = ArrayList<SpeedOption>()
    private var selectedSpeed: SpeedOption? = null
    /**
     * Rebuilt on the first READY state by buildTrackOptions. selectedTrack plays the same role for
     * the quality menu that selectedSpeed plays for speed.
     */
    private var trackOptions = ArrayList<TrackOption>()
    private var selectedTrack: TrackOption? = null

    /**
     * Replaced by initPlayer and initPlayerWithDrm, each of which releases the previous instance
     * before building a new one.
     */
    var player: ExoPlayer? = null

    private var playPauseView: ImageView? = null
    private var rewindView: ImageView? = null
    private var forwardView: ImageView? = null
    private var fullscreenView: View? = null
    private var speedView: View? = null
    private var qualityView: View? = null
    private var backView: View? = null
    private var titleView: TextView? = null
    private var speedTextView: TextView? = null
    private var fullscreenTextView: TextView? = null
    private var timeBar: DefaultTimeBar? = null
    private var controlView: PlayerControlView? = null

    private var positionView: View? = null
    private var durationView: View? = null

    private var trackSelector: DefaultTrackSelector? = null
    private var isInPip = false
    private var isFullscreen = false
    /**
     * The whole-second weight added to watchedSeconds on each one-second tick. applySpeed keeps it
     * at 1 or above and the tick truncates it with toInt, so 1.5x counts 1 second per tick and
     * 2.25x counts 2.
     */
    private var playbackSpeed = 1f
    /**
     * Mirrors onIsPlayingChanged and is also set by startPlaybackAndRender and pausePlayer. The
     * progress timer counts watched time only while it is true.
     */
    private var isPlaying = false
    /**
     * Makes only the first READY state build the quality menu and hide the progress bar; later
     * READY states only restart PlayerTimer and reload the watermark.
     */
    private var isFirstReady = true
    /**
     * Starts from PARAM_SHOW_DECORATION and is turned off in bindControlViews during sampling. It
     * controls whether the speed and quality buttons are visible.
     */
    private var showDecoration = true

    private var leftTimeView: TextView? = null

    /**
     * Read from the intent in bindControlViews. While it is set, seeking controls are disabled and
     * updateSamplingTime closes the screen once the position reaches samplingDuration
     * milliseconds.
     */
    private var isSampling = false
    private var samplingDuration = 0L

    /**
     * Cancelled and replaced on each READY state, and cancelled when the session ends or the
     * screen closes.
     */
    private var countDownTimer: PlayerTimer? = null

    /**
     * The one-second counter from startProgressTimer. It is disposed before a new one starts and
     * when the session ends or the screen closes, so only one counter runs at a time.
     */
    private var progressSubscription: Disposable? = null

    private var content: ContentBaseModel? = null

    /**
     * Seconds counted by the progress timer and weighted by playbackSpeed. reportViewEnd sends
     * them in milliseconds and then resets this to 0.
     */
    private var watchedSeconds = 0L
    /**
     * The allowed watch time in milliseconds, taken from the content. Each tick compares it with
     * watchedSeconds converted to milliseconds.
     */
    private var durationAvailable = 0L
    /**
     * True when the content's videoMaxCount is set and is not -1; it gates reportVideoCount.
     */
    private var hasUnlimitedCount = false
    /**
     * True when videoMaxDuration is set and is not -1. It lets the tick end the session and
     * decides what reportViewEnd sends.
     */
    private var hasMaxDuration = false

    /**
     * Runs the harmful-package check; closeAndReport cancels it.
     */
    private var coroutineScope = MainScope()

    private var selectedTrackName: String? = null

    /**
     * Set by onPlayerError. It makes the next startPlayback seek to resumePosition and skip
     * re-binding the controls and listeners, which are already in place.
     */
    private var needsRetry = false
    private var resumePosition: Long? = null

    private var clientIp: String? = null
    /**
     * Set by initPlayerWithDrm. applySpeed shows the speed warning only when this is true.
     */
    private var isDrmInitialized = false
    /**
     * Allows one re-prepare for ExoPlaybackException errors that are not source errors.
     */
    private var genericErrorRetried = false


    companion object {
        /**
         * PARAM_FORMAT is added only when format has data. A value of "mp4", in any case, switches
         * startPlayback from an HLS source to a progressive source.
         */
        fun createIntent(
            context: Context,
            content: ContentBaseModel,
            videoType: Int? = -1,
            format: String? = null,
            showDecoration: Boolean = true
        ): Intent {
            val intent = Intent(context, OnlineExoPlayerActivity::class.java)
                .putExtra("PARAM_CONTENT", content)
                .putExtra("PARAM_VIDEO_TYPE", videoType)
                .putExtra("PARAM_SHOW_DECORATION", showDecoration)
            if (format.checkIfValueContainsData()) {
                intent.putExtra("PARAM_FORMAT", format)
            }
            return intent
        }

        /**
         * Opens the player in sampling mode: bindControlViews hides seeking, and
         * updateSamplingTime closes the screen once the position reaches samplingDurationMillis.
         */
        fun createSamplingIntent(
            context: Context,
            content: ContentBaseModel,
            videoType: Int?,
            samplingFlag: Boolean,
            samplingDurationMillis: Long
        ): Intent {
            return Intent(context, OnlineExoPlayerActivity::class.java)
                .putExtra("PARAM_CONTENT", content)
                .putExtra("PARAM_VIDEO_TYPE", videoType)
                .putExtra("PARAM_SAMPLING_ENABLED", samplingFlag)
                .putExtra("PARAM_SAMPLING_DURATION", samplingDurationMillis)
        }
    }

    @Inject
    fun setPresenter(presenter: OnlineExoPlayerPresenter<OnlineExoPlayerView>) {
        this.presenter = presenter
    }

    /**
     * PlayerTimer calls this every 200 ms with the player position. For example, with
     * samplingDuration 60000 and position 45000 the label shows 15000 ms left, and at position
     * 60000 or more closeAndReport ends the screen.
     */
    fun updateSamplingTime(currentPositionMillis: Long) {
        if (AppConstants.PLAYER_POSITION_UNKNOWN == null || currentPositionMillis != AppConstants.PLAYER_POSITION_UNKNOWN) {
            if (isSampling) {
                timeBar?.isEnabled = false
                leftTimeView?.text = getString(
                    R.string.free_time, (samplingDuration - currentPositionMillis).formatDuration()
                )
                if (currentPositionMillis >= samplingDuration) closeAndReport()
            }
        }
    }

    /**
     * Back presses go through closeAndReport, so the view is reported, the player released and the
     * sampling result returned before the activity finishes.
     */
    override fun onBackPressed() {
        closeAndReport()
    }

    /**
     * Presenter callback with the resolved URL. A null URL makes startPlayback show a toast and
     * finish.
     */
    override fun onSignedUrlFetched(url: String?) {
        startPlayback(url)
    }

    /**
     * Adds the client IP, when the error object has an "ip" entry, plus the device brand, model,
     * SDK level and Android id to the properties from the presenter. It then logs them as an
     * analytics event; any failure is only logged.
     */
    override fun onIpAddressFetched(error: JsonObject?, propertiesMap: HashMap<String, Any>) {
        if (error != null) {
            if (error.has("ip")) {
                clientIp = error.get("ip").toString()
            }
        }
        try {
            clientIp?.let { propertiesMap["ip_address"] = it }

            propertiesMap["device_details"] = android.os.Build.BRAND + "_" + android.os.Build.MODEL + "_SDK-" + android.os.Build.VERSION.SDK_INT
            propertiesMap["device_id"] = ValmeraApplication.getAndroidId()

            Analytics.logEvent("video_exo_player_error", propertiesMap, this)
        } catch (e: Exception) {
            e.logException()
        }
    }

    /**
     * DRM callback: builds a new player for the DASH manifest and license URL instead of going
     * through startPlayback.
     */
    override fun onDrmUrlsFetch(drmUrlModel: DrmUrls?) {
        AppLogger.d(logTag, "onDrmUrlsFetch: mu: ${drmUrlModel?.manifestUrl}")
        AppLogger.d(logTag, "onDrmUrlsFetch: lu: ${drmUrlModel?.licenseUrl}")
        initPlayerWithDrm(drmUrlModel)
    }

    /**
     * Applies the sampling lock again each time the controller shows or hides.
     */
    override fun onVisibilityChanged(visibility: Int) {
        timeBar?.isEnabled = !isSampling
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the window content out of screenshots and off non-secure displays.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        binding = PlayerBinding.inflate(layoutInflater)
        setContentView(binding.rootLayout)

        // Returning here skips attaching the presenter and setting up the player, so only the
        // dialog is shown while that check holds.
        if (isAdbEnabled()) {
            showContentDialog()
            return
        }

        attachPresenter()

        // Must run before initPlayer, because it writes the deep-link content and sampling extras
        // into the intent that initPlayer and bindControlViews later read.
        parseIntentData()

        showDecoration = intent?.getBooleanExtra("PARAM_SHOW_DECORATION", true) ?: true

        binding.progressBar.visibility = View.VISIBLE

        restrictionDialog = ConfirmationDialog.newInstance(
            "",
            getString(R.string.ok),
            resources.getString(R.string.video_restriction_title),
            resources.getString(R.string.video_restriction_text)
        )

        // Must come before setupSpeedMenu, which runs later from setupListeners and clicks the
        // default speed row.
        buildSpeedOptions()
        hideSystemUiAndTrack()
        initPlayer(intent)

        // The rotation overlay is visible only when the data manager's watermark rotation flag is
        // true.
        binding.rotationView.visibility = presenter?.getDataManager()?.getWatermarkRotationStatus().isTrue().toVisibility()

    }

    private fun attachPresenter() {
        activityComponent.inject(this)
        presenter?.onAttach(this)
    }

    /**
     * Handles ACTION_VIEW links that have at least three path segments. Segment 2 holds the
     * Base64-encoded URL, segment 3 the title and segment 4 a sampling duration in milliseconds.
     * For example, a fifth segment of "60000" turns on sampling for 60000 ms, while "0" leaves it
     * off. A non-numeric duration or bad Base64 lands in the catch and closes the screen.
     */
    private fun parseIntentData() {
        val intent = intent
        if (intent?.action == Intent.ACTION_VIEW) {
            try {
                val pathSegments = intent.data?.pathSegments
                if (pathSegments == null || pathSegments.size <= 2) {
                    showLoadError()
                    return
                }

                val tempContent = ContentBaseModel().apply {
                    url = String(Base64.decode(pathSegments[2], Base64.DEFAULT), Charset.forName("UTF-8"))
                }

                if (pathSegments.size > 3) tempContent.name = pathSegments[3]

                if (pathSegments.size > 4) {
                    val duration = pathSegments[4]?.toLong() ?: 0
                    if (duration > 0) {
                        intent.putExtra("PARAM_SAMPLING_DURATION", duration)
                        intent.putExtra("PARAM_SAMPLING_ENABLED", true)
                    }
                }

                intent.putExtra("PARAM_CONTENT", tempContent)
            } catch (e: Exception) {
                e.logException()
                showLoadError()
            }
        }
    }

    /**
     * Shows the loading error and finishes the activity.
     */
    private fun showLoadError() {
        showError(R.string.error_loading)
        finish()
    }

    /**
     * Seven fixed choices. Index 1, the 1X entry, becomes the default selection that
     * setupSpeedMenu clicks when the menu is built.
     */
    private fun buildSpeedOptions() {
        speedOptions = ArrayList()
        speedOptions.add(SpeedOption(0.5f, "0.5X"))
        speedOptions.add(SpeedOption(1f, "1X NORMAL"))
        speedOptions.add(SpeedOption(1.25f, "1.25X"))
        speedOptions.add(SpeedOption(1.5f, "1.5X"))
        speedOptions.add(SpeedOption(2f, "2X"))
        speedOptions.add(SpeedOption(2.25f, "2.25X"))
        speedOptions.add(SpeedOption(2.5f, "2.5X"))
        selectedSpeed = speedOptions.getOrNull(1)
    }

    private fun hideSystemUiAndTrack() {
        hideSystemUi()
    }

    /**
     * The immersive sticky flags hide the status and navigation bars while keeping the layout
     * stable. onWindowFocusChanged applies them again whenever focus returns.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private fun hideSystemUi() {
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LOW_PROFILE or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    /**
     * Reads the content from the intent and picks the track selection: no "abr_algorithm" extra or
     * "default" gives adaptive, "random" gives random, and any other value shows an error and
     * finishes. Called from onCreate, onNewIntent and from onResume after a pause for the
     * isAdbEnabled check.
     */
    private fun initPlayer(intent: Intent?) {
        content = intent?.getSerializableExtra("PARAM_CONTENT") as ContentBaseModel?
        val abrAlgorithm = intent?.getStringExtra("abr_algorithm")
        val trackSelectionFactory: ExoTrackSelection.Factory = when (abrAlgorithm) {
            null, "default" -> AdaptiveTrackSelection.Factory()
            "random" -> RandomTrackSelection.Factory()
            else -> {
                showError(R.string.error_unrecognized_abr_algorithm)
                finish()
                return
            }
        }
        val preferExtensionDecoders = intent?.getBooleanExtra("prefer_extension_decoders", false) ?: false
        val renderersFactory = (application as ValmeraApplication).createRenderersFactory(preferExtensionDecoders)
        trackSelector = DefaultTrackSelector(this, trackSelectionFactory)
        // Buffer limits: at least 300000 ms and at most 600000 ms. Playback starts once 2500 ms
        // are buffered, or 5000 ms after a rebuffer, and the byte target does not take priority
        // over these time thresholds.
        val loadControl = DefaultLoadControl.Builder().setAllocator(DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE)).setBufferDurationsMs(300000, 600000, 2500, 5000).setTargetBufferBytes(DefaultLoadControl.DEFAULT_TARGET_BUFFER_BYTES).setPrioritizeTimeOverSizeThresholds(false).build()
        val bandwidthMeter = DefaultBandwidthMeter.Builder(this).build()
        // Releasing first keeps only one player alive when this runs again from onNewIntent or
        // onResume.
        player?.release()
        // The seek buttons move 10000 ms in each direction.
        player = ExoPlayer.Builder(this, renderersFactory).setTrackSelector(trackSelector!!).setSeekForwardIncrementMs(10 * 1000L).setSeekBackIncrementMs(10 * 1000L).setLoadControl(loadControl).setBandwidthMeter(bandwidthMeter).build()
        player?.playWhenReady = true
        binding.playerView.setPlayer(player)
        AppLogger.d(logTag, "initPlayer: ")


        // Hosted content needs the presenter to fetch a URL first, and playback then starts from
        // the presenter callback it triggers. Other content plays its url directly.
        if (content?.host.isTrue()) {
            AppLogger.d(logTag, "initPlayer: inside")
            presenter?.fetchVideoUrl(content?.url, content?.id?.toString())
        } else {
            startPlayback(content?.url)
        }
    }

    /**
     * Creates a progressive source for MP4 or an HLS source from the application's HTTP factory,
     * then prepares it and seeks. A first start seeks to content.lastSeek and wires the controls,
     * listeners and progress timer. A retry from onPlayerError only seeks back to resumePosition,
     * so the listeners are not added twice.
     */
    private fun startPlayback(modifiedUrl: String?) {

        signedUrl = modifiedUrl

        if (modifiedUrl != null) {
            val app = application as ValmeraApplication
            val mediaSourceFactory = app.createHttpFactory()
            val mediaSource = if (intent?.getStringExtra("PARAM_FORMAT").equals("mp4", true))
                ProgressiveMediaSource.Factory(mediaSourceFactory).createMediaSource(MediaItem.fromUri(Uri.parse(modifiedUrl)))
            else
                HlsMediaSource.Factory(mediaSourceFactory).createMediaSource(MediaItem.fromUri(Uri.parse(modifiedUrl)))

            player?.setMediaSource(mediaSource)
            player?.prepare()

            if (needsRetry) {
                needsRetry = false
                player?.seekTo(resumePosition ?: 0)
            } else {
                isFullscreen = false
                player?.seekTo(content?.lastSeek ?: 0)
                bindControlViews()
                setupListeners()
                startProgressTimer()
            }
        } else {
            showToast(getString(R.string.error_please_try_again))
            finish()
        }
    }

    /**
     * Reads the sampling extras, which parseIntentData may have added, and looks up the custom
     * control views inside the PlayerView layout. During sampling, rewind and forward get a tint
     * whose alpha is 0 and empty click listeners; position, duration and the time bar are hidden,
     * and showDecoration is turned off.
     */
    private fun bindControlViews() {
        isSampling = intent?.getBooleanExtra("PARAM_SAMPLING_ENABLED", false) ?: false
        samplingDuration = intent?.getLongExtra("PARAM_SAMPLING_DURATION", 0L) ?: 0

        controlView = binding.playerView.findViewById(R.id.exo_controller)
        playPauseView = controlView?.findViewById(R.id.exo_play_pause)
        rewindView = controlView?.findViewById(R.id.exo_rew)
        forwardView = controlView?.findViewById(R.id.exo_ffwd)
        fullscreenView = controlView?.findViewById(R.id.ll_fullscreen)
        timeBar = controlView?.findViewById(R.id.exo_progress)
        backView = controlView?.findViewById(R.id.iv_back)
        qualityView = controlView?.findViewById(R.id.ll_quality)
        speedView = controlView?.findViewById(R.id.ll_speed)
        titleView = controlView?.findViewById(R.id.tv_video_title)
        leftTimeView = controlView?.findViewById(R.id.tv_left_time)
        fullscreenTextView = controlView?.findViewById(R.id.tv_fullscreen_state)
        speedTextView = controlView?.findViewById(R.id.tv_speed)
        positionView = controlView?.findViewById(R.id.exo_position)
        durationView = controlView?.findViewById(R.id.exo_duration)

        // During sampling the speed and quality buttons are hidden whatever PARAM_SHOW_DECORATION
        // says.
        showDecoration = showDecoration && !isSampling

        titleView?.text = content?.name

        speedTextView?.text = getString(R.string.speed, "1X")

        leftTimeView?.visibility = isSampling.toVisibility()

        if (isSampling) {
            val disabledTint = ColorUtils.setAlphaComponent(Color.rgb(160, 160, 160), 0)

            rewindView?.let {
                ImageViewCompat.setImageTintList(it, ColorStateList.valueOf(disabledTint))
                it.setOnClickListener { }
            }

            forwardView?.let {
                ImageViewCompat.setImageTintList(it, ColorStateList.valueOf(disabledTint))
                it.setOnClickListener { }
            }
        }

        positionView?.visibility = (!isSampling).toVisibility()
        durationView?.visibility = (!isSampling).toVisibility()
        timeBar?.visibility = (!isSampling).toVisibility()
        controlView?.findViewById<TextView>(R.id.tv_1)?.visibility = (!isSampling).toVisibility()

        // Set here from showDecoration alone. setupQualityMenu corrects it once the number of
        // track options is known.
        qualityView?.visibility = showDecoration.toVisibility()
        speedView?.visibility = showDecoration.toVisibility()

        binding.playerView.setControllerVisibilityListener(this)
        binding.playerView.setUseController(true)
    }

    /**
     * DRM path with the same selection rules, load control and seek steps as initPlayer. It builds
     * a Widevine DASH MediaItem from the manifest and license URLs and always runs the first-start
     * wiring, seeking to content.lastSeek.
     */
    private fun initPlayerWithDrm(drmUrlModel: DrmUrls?) {
        AppLogger.d(logTag, "initPlayerWithDrmCapabilities: ")

        val abrAlgorithm = intent?.getStringExtra("abr_algorithm")
        // Set before the algorithm check, so applySpeed treats this session as DRM even if the
        // method returns early.
        isDrmInitialized = true

        val trackSelectionFactory: ExoTrackSelection.Factory = when (abrAlgorithm) {
            null, "default" -> AdaptiveTrackSelection.Factory()
            "random" -> RandomTrackSelection.Factory()
            else -> {
                showError(R.string.error_unrecognized_abr_algorithm)
                finish()
                return
            }
        }

        val preferExtensionDecoders = intent?.getBooleanExtra("prefer_extension_decoders", false) ?: false
        val renderersFactory = (application as ValmeraApplication).createRenderersFactory(preferExtensionDecoders)
        trackSelector = DefaultTrackSelector(this, trackSelectionFactory)

        val mediaDataSourceFactory = (application as ValmeraApplication).createHttpFactory()

        // Widevine license requests go to licenseUrl, and the manifest is treated as MPD whatever
        // its extension is.
        val drmSessionManager = MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID).setLicenseUri(Uri.parse(drmUrlModel?.licenseUrl)).build()
        val drmConfiguration = MediaItem.Builder().setUri(Uri.parse(drmUrlModel?.manifestUrl)).setMimeType(MimeTypes.APPLICATION_MPD).setDrmConfiguration(drmSessionManager).build()
        val mediaSource = DashMediaSource.Factory(mediaDataSourceFactory).createMediaSource(drmConfiguration)

        val loadControl =
            DefaultLoadControl.Builder()
                .setAllocator(DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE))
                .setBufferDurationsMs(
                    300000,
                    600000,
                    2500,
                    5000
                )
                .setTargetBufferBytes(DefaultLoadControl.DEFAULT_TARGET_BUFFER_BYTES)
                .setPrioritizeTimeOverSizeThresholds(false)
                .build()

        val bandwidthMeter = DefaultBandwidthMeter.Builder(this).build()

        player?.release()
        player = ExoPlayer.Builder(this, renderersFactory)
            .setTrackSelector(trackSelector!!)
            .setSeekForwardIncrementMs(10 * 1000L)
            .setSeekBackIncrementMs(10 * 1000L)
            .setLoadControl(loadControl)
            .setBandwidthMeter(bandwidthMeter)
            .build()
        // Passing false keeps the default position, and the seekTo after prepare sets the start
        // point.
        player?.setMediaSource(mediaSource, false)

        player?.playWhenReady = true
        binding.playerView.setPlayer(player)

        isFullscreen = false

        player?.prepare()
        player?.seekTo(content?.lastSeek ?: 0)
        bindControlViews()
        setupListeners()
        startProgressTimer()
    }

    /**
     * Shown as a non-cancelable dialog. It sets the application-wide speedWarningShown, so
     * applySpeed skips the warning while that flag stays true.
     */
    private fun showSpeedWarning() {
        val warningTitle = getString(R.string.speed_warning_title)
        val warningDesc = getString(R.string.speed_warning_desc)
        val positiveText = getString(R.string.okay)
        val dialog = InfoDialog(
            this, 1, R.drawable.icon_speed_warning, warningTitle, warningDesc, positiveText,
            OnlineEmptyPlaybackListener(),
            false, ""
        )
        dialog.setCancelable(false)
        if (!dialog.isShowing) dialog.show()

        ValmeraApplication.speedWarningShown = true
    }

    /**
     * Registers this activity as the player listener, so error and state callbacks arrive, then
     * builds the speed popup and wires the control buttons. Rewind and forward use onTouch instead
     * of click listeners so that the tap animation runs before performClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupListeners() {
        player?.addListener(this)
        binding.playerView.visibility = View.VISIBLE
        binding.playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        setupSpeedMenu()

        qualityView?.setOnClickListener {
            // The controller is hidden so that it is not drawn over the open popup.
            qualityPopup?.showAtLocation(controlView?.findViewById<View>(R.id.exo_progress), Gravity.BOTTOM, 0, 0)
            controlView?.hide()
        }

        speedView?.setOnClickListener {
            speedPopup?.showAtLocation(controlView?.findViewById<View>(R.id.exo_progress), Gravity.BOTTOM, 0, 0)
            controlView?.hide()
        }

        fullscreenView?.setOnClickListener {
            setFullscreen(!isFullscreen)
        }

        backView?.setOnClickListener {
            closeAndReport()
        }

        rewindView?.setOnTouchListener(this)

        forwardView?.setOnTouchListener(this)
    }

    /**
     * Rebuilds the speed popup rows. Row i gets the id baseId + i, and the listener gets baseId
     * together with an index lookup, so a click maps back to speedOptions and then to applySpeed.
     * The row for selectedSpeed is clicked at the end so its setting is applied again.
     */
    private fun setupSpeedMenu() {
        if (speedView == null) return
        val inflater = LayoutInflater.from(this)
        val menuBinding = SpeedMenuBinding.inflate(inflater)

        speedPopup = PopupWindow(menuBinding.root, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true)
        speedPopup?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val baseId = randomViewId()
        val listener = OptionMenuAdapter({ index -> speedOptions.getOrNull(index) }, { option -> applySpeed(option) }, baseId, speedPopup)

        menuBinding.menuContainer?.removeAllViews()
        var defaultChild: View? = null
        speedOptions.forEachIndexed { index, option ->
            val item = inflater.inflate(R.layout.menu_item_simple_tv, menuBinding.menuContainer, false)
            item.id = baseId + index
            (item as? TextView)?.text = option.label
            item.setOnClickListener(listener)

            menuBinding.menuContainer?.addView(item)
            if (option == selectedSpeed) {
                defaultChild = item
            }
        }
        defaultChild?.performClick()
    }

    /**
     * The quality button is visible only with more than one option and with decoration on. It uses
     * the same row-id scheme as the speed menu, maps clicks to applyTrackSelection, and clicks the
     * row for selectedTrack again.
     */
    private fun setupQualityMenu() {
        qualityView?.visibility = (trackOptions.size > 1 && showDecoration).toVisibility()
        if (qualityView == null || !showDecoration) return
        val inflater = LayoutInflater.from(this)
        val menuBinding = SpeedMenuBinding.inflate(inflater)

        qualityPopup = PopupWindow(menuBinding.root, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true)
        qualityPopup?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val baseId = randomViewId()
        val listener = OptionMenuAdapter({ index -> trackOptions.getOrNull(index) }, { option -> applyTrackSelection(option) }, baseId, qualityPopup)

        menuBinding.menuContainer?.removeAllViews()
        var defaultChild: View? = null
        trackOptions.forEachIndexed { index, option ->
            val item = inflater.inflate(R.layout.menu_item_simple_tv, menuBinding.menuContainer, false)
            item.id = baseId + index
            (item as? TextView)?.text = option.name
            item.setOnClickListener(listener)

            menuBinding.menuContainer?.addView(item)
            if (option == selectedTrack) {
                defaultChild = item
            }
        }
        defaultChild?.performClick()
    }

    /**
     * Returns a value from 7 to 106: Math.random gives [0,1), times 100 plus 7, truncated to an
     * Int.
     */
    private fun randomViewId(): Int {
        return (Math.random() * 100 + 7).toInt()
    }

    /**
     * A new intent reuses this activity and rebuilds the player from the given intent's content.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        initPlayer(intent)
    }

    /**
     * With more than one display and screen casting restricted by the organization, playback
     * pauses behind a dialog. Otherwise, when isAdbEnabled holds, it pauses and marks
     * wasInBackground. Otherwise the dialogs are dismissed, the player is rebuilt if it was paused
     * for that check, and playback resumes. The data refresh and the blocked-package load run in
     * every case.
     */
    override fun onResume() {
        super.onResume()
        val dm = getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        if (dm.displays.size > 1) {
            if (presenter?.getOrganizationDetails()?.restrictScreenCast.isTrue()) {
                pausePlayer()
                showCastDialog()
            }
        } else if (isAdbEnabled()) {
            wasInBackground = true
            pausePlayer()
            showContentDialog()
        } else {
            dismissCastDialog()
            dismissContentDialog()
            if (wasInBackground) {
                wasInBackground = false
                initPlayer(intent)
            }
            startPlaybackAndRender()
        }

        presenter?.refreshData()
        loadBlockedPackages()
    }

    /**
     * In PiP, onPause does not pause, so onStop pauses here and reports the end of the view.
     */
    override fun onStop() {
        super.onStop()
        pausePlayer()
        if (isInPip) reportViewEnd()
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private fun setFullscreen(fullscreen: Boolean) {
        isFullscreen = fullscreen

        val fullscreenView = controlView?.findViewById<ImageView>(R.id.iv_fullscreen)

        if (isFullscreen) {
            fullscreenView?.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ayp_ic_fullscreen_exit_24dp))
            val params = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
            supportActionBar?.hide()
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
            binding.playerView.layoutParams = params
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            fullscreenTextView?.text = getString(R.string.exit_fullscreen)
        } else {
            fullscreenView?.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ayp_ic_fullscreen_24dp))
            val params = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
            window.setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            supportActionBar?.show()
            binding.playerView.layoutParams = params
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            fullscreenTextView?.text = getString(R.string.fullscreen)
        }
    }

    /**
     * Fullscreen follows the new orientation. When system auto-rotate is on, the lock set by
     * setFullscreen is lifted so the sensor can turn the screen again, and the watermark is then
     * kept on screen.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        isFullscreen = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
        setFullscreen(isFullscreen)
        if (Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        updateWatermark(true)
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Entering PiP on leave needs Android O or later, the PiP system feature and the presenter's
     * isPipEnabled; the window uses a 2:1 aspect ratio.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        presenter?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE) && it.isPipEnabled()) {
                val params = PictureInPictureParams.Builder().setAspectRatio(Rational(2, 1)).build()
                isInPip = true
                enterPictureInPictureMode(params)
            }
        }
    }

    /**
     * The controller is disabled while in PiP, and isInPip decides whether onPause pauses and
     * whether onStop reports.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        }
        isInPip = isInPictureInPictureMode
        binding.playerView.setUseController(!isInPictureInPictureMode)
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        this.isPlaying = isPlaying
    }

    /**
     * Saves the current position unless it is 0, logs the stack trace, and for
     * ExoPlaybackException builds an error payload. A source error with a saved non-zero position
     * is retried: HTTP data-source failures fetch or start the URL again with needsRetry set, and
     * other failures skip 5000 ms ahead, so an error at 120000 ms resumes at 125000 ms. A source
     * error with no saved position is reported and closes the screen.
     */
    override fun onPlayerError(e: PlaybackException) {
        if (player?.currentPosition != 0L) player?.let { resumePosition = it.currentPosition }
        FirebaseCrashlytics.getInstance().log(Log.getStackTraceString(e))
        if (e is ExoPlaybackException) {
            val payload = HashMap<String, Any>()
            payload["error_type"] = e.type
            content?.url?.let { payload["video_url"] = it }
            content?.id?.let { payload["content_id"] = it }
            e.localizedMessage?.let { payload["error_localized_message"] = it }
            e.message?.let { payload["error_message"] = it }
            payload["signedUrl"] = signedUrl ?: "null"
            e.cause?.let { payload["error_cause"] = it.toString() }

            if (e.type == ExoPlaybackException.TYPE_SOURCE) {
                if (resumePosition.isNotNull() && resumePosition != 0L) {
                    if (e.cause is HttpDataSource.HttpDataSourceException) {
                        needsRetry = true
                        if (content?.host.isTrue()) presenter?.fetchVideoUrl(content?.url, content?.id?.toString()) else startPlayback(content?.url)
                    } else {
                        // move the resume position a bit forward
                        resumePosition = resumePosition?.plus(5000)
                        player?.prepare()
                        player?.seekTo(resumePosition ?: 0)
                    }
                } else {
                    // source error, report it
                    presenter?.reportPlayerError(payload)
                    showToast(getString(R.string.error_please_try_again))
                    onBackPressed()
                }
            } else {
                // generic error - also just retry
                presenter?.reportPlayerError(payload)
                // Other error types are reported and prepared again once at the same position; a
                // repeated error closes the screen.
                if (!genericErrorRetried) {
                    genericErrorRetried = true
                    player?.prepare()
                } else {
                    showToast(getString(R.string.error_please_try_again))
                    onBackPressed()
                }
            }
        }
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        super.onVideoSizeChanged(videoSize)
        updateWatermark(false)
    }

    /**
     * Cancels the running PlayerTimer on every state change. The first READY state builds the
     * tracks and quality menu and hides the progress bar. Every READY state starts a PlayerTimer
     * from the current position to the duration and, for image watermarks, loads the image.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        countDownTimer?.cancel()
        when (playbackState) {
            Player.STATE_READY -> {
                if (isFirstReady) {
                    isFirstReady = false
                    trackSelector?.let { buildTrackOptions(it) }
                    setupQualityMenu()
                    binding.progressBar.visibility = View.GONE
                }
                player?.let { countDownTimer = PlayerTimer(it.currentPosition, it.duration) }

                if (presenter?.getOrgDetails()?.isWatermarkImg.isTrue()) {
                    val urls = presenter?.getOrgDetails()
                    // A blank watermark URL falls back to the app icon URL. A null or empty result
                    // loads the launcher icon instead.
                    val waterMarkUrl = urls?.waterMarkUrl?.let {
                        if (it.isBlank()) urls.appIconUrl else it
                    }
                    if (waterMarkUrl.checkIfValueContainsData()) {
                        Glide.with(this).load(waterMarkUrl).into(binding.ivWatermark)
                    } else {
                        Glide.with(this).load(R.mipmap.ic_launcher).into(binding.ivWatermark)
                    }
                }
            }
        }

        // Keeps the time bar disabled during sampling after every state change.
        if (isSampling) timeBar?.isEnabled = false
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemUiAndTrack()
    }

    /**
     * Runs only for image watermarks and clamps the watermark view inside the display. With a 1080
     * px wide display and a 200 px watermark, x is kept in 0..880; when the watermark is wider
     * than the display the upper bound becomes 0.
     */
    private fun updateWatermark(isFullScreenChange: Boolean) {
        if (!presenter?.getOrgDetails()?.isWatermarkImg.isTrue()) return

        val dimensions = resources.displayMetrics
        val viewWidth = dimensions.widthPixels
        val viewHeight = dimensions.heightPixels

        lifecycleScope.launch {
            // keep the watermark inside the visible screen area
            val watermark = binding.ivWatermark
            if (isFullScreenChange) watermark.requestLayout()
            watermark.x = watermark.x.coerceIn(0f, maxOf(viewWidth - watermark.width, 0).toFloat())
            watermark.y = watermark.y.coerceIn(0f, maxOf(viewHeight - watermark.height, 0).toFloat())
        }
    }

    /**
     * Starts the rotation helper when the rotation flag is on. isPlaying is set directly, so the
     * progress timer counts before onIsPlayingChanged arrives.
     */
    private fun startPlaybackAndRender() {
        if (presenter?.getDataManager()?.getWatermarkRotationStatus().isTrue()) {
            RotationViewHelper.start(this, binding.playerView, binding.rotationView, lifecycleScope)
        }
        player?.playWhenReady = true
        isPlaying = true
    }

    /**
     * Each tick pauses when isAdbEnabled holds, adds playbackSpeed to watchedSeconds while
     * playing, ends the session when the maximum duration is used up, and reports a view count.
     * The limits are read from the content again on every start.
     */
    private fun startProgressTimer() {
        var tempVideoConsumedCount = 0
        hasUnlimitedCount = content?.videoMaxCount != null && content?.videoMaxCount != -1
        hasMaxDuration = content?.videoMaxDuration != null && content?.videoMaxDuration != -1L
        durationAvailable = content?.videoDurationAvailable ?: 0

        progressSubscription?.dispose()
        // timer followed by repeat subscribes again after each emission, giving one tick per
        // second, and the ticks are observed on the main thread so the player and views are
        // touched there.
        progressSubscription = Observable.timer(1, TimeUnit.SECONDS)
            .repeat()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if (isAdbEnabled()) {
                    pausePlayer()
                }
                if (isPlaying) {
                    watchedSeconds += playbackSpeed.toInt()
                    // The counter goes no higher than 6, so the check against 5 below matches
                    // after the fifth playing tick until the next playing tick moves it to 6.
                    if (tempVideoConsumedCount <= 5) {
                        tempVideoConsumedCount++
                    }
                }
                // For example, durationAvailable 30000 with watchedSeconds 30 gives 30000 - 30000
                // = 0, which calls onSessionEnd.
                if (hasMaxDuration && (durationAvailable - TimeUnit.SECONDS.toMillis(watchedSeconds) <= 0)) {
                    onSessionEnd()
                }
                if (tempVideoConsumedCount == 5) {
                    if (hasUnlimitedCount) reportVideoCount()
                }
            }
    }

    /**
     * Sends the count event only when both the course id and the content id are positive. The
     * position is sent as 0 when the player reports the unknown-position constant.
     */
    private fun reportVideoCount() {
        val courseId = content?.courseId ?: AppConstants.IdValue.INVALID.value
        val contentId = content?.id ?: AppConstants.IdValue.INVALID.value
        if (courseId.isPositiveNonZero() && contentId.isPositiveNonZero()) {
            var currentPosition = 0L
            if (player?.currentPosition != AppConstants.PLAYER_POSITION_UNKNOWN)
                player?.let {
                    currentPosition = it.currentPosition
                }
            presenter?.sendVideoStats(contentId.toString(), -1L, 1, currentPosition, 1)
            presenter?.sendSubscriberData(
                SubscriberData(
                    courseId,
                    contentId,
                    content?.type ?: -1,
                    AppConstants.SubscriberEvent.COUNT.value,
                    content?.sourceType,
                    0L,
                    0L,
                    false
                )
            )
        }
    }

    /**
     * Sends end-of-view stats and a VIEW subscriber event. The timeRemaining argument is the
     * watched time in milliseconds when hasMaxDuration is true and -1 otherwise. Resetting
     * watchedSeconds afterwards keeps a second call, such as onStop in PiP followed by
     * closeAndReport, from sending the same seconds again.
     */
    private fun reportViewEnd() {
        val courseId = content?.courseId ?: AppConstants.IdValue.INVALID.value
        val contentId = content?.id ?: AppConstants.IdValue.INVALID.value
        if (courseId.isPositiveNonZero() && contentId.isPositiveNonZero()) {
            var currentPosition = 0L
            if (player?.currentPosition != AppConstants.PLAYER_POSITION_UNKNOWN)
                player?.let {
                    currentPosition = it.currentPosition
                }
            val timeRemaining = if (hasMaxDuration) TimeUnit.SECONDS.toMillis(watchedSeconds) else -1L
            presenter?.sendVideoStats(contentId.toString(), timeRemaining, -1, currentPosition, 2)
            presenter?.sendSubscriberData(
                SubscriberData(
                    content?.courseId!!,
                    content?.id!!,
                    content?.type ?: -1,
                    AppConstants.SubscriberEvent.VIEW.value,
                    content?.sourceType,
                    TimeUnit.SECONDS.toMillis(watchedSeconds),
                    currentPosition,
                    !hasMaxDuration
                )
            )
            watchedSeconds = 0L
        }
    }

    /**
     * Stops playback and both timers, then shows the restriction dialog with a dismiss listener
     * unless it is already visible.
     */
    private fun onSessionEnd() {
        pausePlayer()
        progressSubscription?.dispose()
        countDownTimer?.cancel()

        restrictionDialog?.let {
            if (!it.isVisible) {
                it.setListener(OnlineDismissListener(it, this))
                it.show(supportFragmentManager, ConfirmationDialog.TAG)
            }
        }
    }

    /**
     * Shared exit path for back, the sampling limit, errors and onDestroy. It reports before
     * releasing the player, so the player's position can still be read, then stops timers and
     * coroutines and returns the sampling extras with RESULT_OK.
     */
    fun closeAndReport() {
        pausePlayer()
        reportViewEnd()
        progressSubscription?.dispose()
        countDownTimer?.cancel()
        player?.release()
        coroutineScope.cancel()
        setResult(Activity.RESULT_OK, Intent().apply {
            putExtra("PARAM_SAMPLING_DURATION", samplingDuration)
            putExtra("PARAM_SAMPLING_ENABLED", isSampling)
        })
        finish()
    }

    /**
     * Applies the multiplier to the player. playbackSpeed stays at 1 or above, so 0.5X still
     * counts one second per tick. Above 1.5x in a DRM session it shows the speed warning. Only the
     * label's first word is shown, so "1X NORMAL" becomes "1X".
     */
    private fun applySpeed(speedOption: SpeedOption?) {
        if (speedOption == null) return
        val param = speedOption.multiplier?.let { PlaybackParameters(it) }

        player?.setPlaybackParameters(param!!)

        var speed = speedOption.multiplier ?: 1f
        if (speed <= 1F) {
            speed = 1F
        } else if (speed > 1.5F) {
            if (isDrmInitialized) {
                if (!ValmeraApplication.speedWarningShown) showSpeedWarning()
            }

        }

        playbackSpeed = speed
        speedTextView?.text = getString(R.string.speed, speedOption.label?.split(" ")?.getOrNull(0))

        selectedSpeed = speedOption
    }

    /**
     * Records the chosen track name and option. When the selector has mapped track groups for that
     * renderer, it sets new selector parameters with the option's override, pinning video to that
     * format.
     */
    private fun applyTrackSelection(trackOption: TrackOption?) {
        if (trackOption == null) return
        val parameters = trackSelector?.parameters
        val parametersBuilder = parameters?.buildUpon()
        val mappedInfo: MappingTrackSelector.MappedTrackInfo? = trackSelector?.currentMappedTrackInfo

        selectedTrackName = trackOption.name

        parametersBuilder?.clearOverride(trackOption.override.mediaTrackGroup)?.setRendererDisabled(trackOption.rendererIndex, false)

        if (mappedInfo == null || mappedInfo.getTrackGroups(trackOption.rendererIndex) == null) {
            // ignore
        } else {
            parametersBuilder?.addOverride(trackOption.override)
            if (trackOption.override == null) {
                trackSelector?.buildUponParameters()?.clearOverride(trackOption.override.mediaTrackGroup)
            } else {
                trackSelector?.buildUponParameters()?.addOverride(trackOption.override)?.let { trackSelector?.setParameters(it) }
            }
        }
        selectedTrack = trackOption
    }

    /**
     * Rebuilds the quality options from the selector's mapped info, looking only at video
     * renderers. Each track the device handles gets an option, or every track when the
     * show-all-qualities preference is on, titled like "1280 x 720". Nothing is added when
     * canSelectTracks is false.
     */
    private fun buildTrackOptions(selector: DefaultTrackSelector) {
        trackOptions.clear()
        val info = selector.currentMappedTrackInfo
        val counts = info?.rendererCount ?: 0
        for (i in 0 until counts) {
            if (info != null && player.canSelectTracks()) {
                val rendererType = info.getRendererType(i)
                val trackGroups = info.getTrackGroups(i)
                if (rendererType == C.TRACK_TYPE_VIDEO) {
                    for (group in 0 until trackGroups.length) {
                        val trackGroup = trackGroups[group]
                        for (track in 0 until trackGroup.length) {
                            val isSupported = info.getTrackSupport(i, group, track) == C.FORMAT_HANDLED
                            val showContentQuality = isSupported ||
                                presenter?.getDataManager()?.getShowAllVideoQualities().isTrue()
                            if (showContentQuality) {
                                val title = "${trackGroup.getFormat(track).width} x ${trackGroup.getFormat(track).height}"
                                val override = TrackSelectionOverride(trackGroup, track)
                                trackOptions.add(TrackOption(title, i, override, rendererType))
                            }
                        }
                    }
                }
            }
        }
    }

    // rotates the seek icon and restores its image when the rotation ends
    private fun createRotateAnimation(imageView: ImageView, imageResource: Int, duration: Long = 200L, startOffset: Long = 100L, startAngle: Float = 0f, toAngle: Float
    ): Animation {
        // Rotates about the view's center; fillAfter holds the end angle until the reverse
        // animation starts.
        val animation = RotateAnimation(startAngle, toAngle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
            this.duration = duration
            fillAfter = true
            interpolator = AccelerateInterpolator()
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                }

                // At the end the full icon is restored and rotated back to startAngle over
                // startOffset milliseconds.
                override fun onAnimationEnd(animation: Animation?) {
                    val reverse = RotateAnimation(toAngle, startAngle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
                    reverse.duration = startOffset
                    reverse.fillAfter = true
                    imageView.setImageResource(imageResource)
                    imageView.startAnimation(reverse)
                }

                override fun onAnimationRepeat(animation: Animation?) {
                }
            })
        }
        return animation
    }

    /**
     * The forward button animates only when the position is before the duration, and rewind only
     * when the position is above 0. The icon rotates 45 degrees and the increment or decrement
     * label fades with alpha 0 to 1 and back to 0 over 1500 ms. With no player, the forward
     * comparison is Long.MAX_VALUE < Long.MIN_VALUE, so nothing runs.
     */
    private fun animateTapFeedback(targetView: View) {
        val scaleAnimator = ValueAnimator().apply {
            setFloatValues(0f, 0.3f, 0.7f, 1f, 1f, 0.7f, 0.3f, 0f)
            duration = 1500
        }

        when {
            targetView.id == forwardView?.id -> {
                if ((player?.currentPosition ?: Long.MAX_VALUE) < (player?.duration ?: Long.MIN_VALUE)) {
                    forwardView?.setImageResource(R.drawable.ic_fforward_blank)
                    forwardView?.let {
                        it.startAnimation(
                            createRotateAnimation(
                                it, R.drawable.ic_fforward, toAngle = 45f
                            )
                        )
                    }
                    scaleAnimator.addUpdateListener {
                        controlView?.findViewById<TextView>(R.id.tv_incr_val)?.alpha = it.animatedValue as? Float ?: 0f
                    }
                    scaleAnimator.start()
                }
            }

            targetView.id == rewindView?.id -> {
                if ((player?.currentPosition ?: Long.MAX_VALUE) > 0) {
                    rewindView?.setImageResource(R.drawable.ic_rewind_blank)
                    rewindView?.let {
                        it.startAnimation(
                            createRotateAnimation(
                                it, R.drawable.ic_rewind, toAngle = -45f
                            )
                        )
                    }

                    scaleAnimator.addUpdateListener {
                        controlView?.findViewById<TextView>(R.id.tv_dcr_val)?.alpha = it.animatedValue as? Float ?: 0f
                    }
                    scaleAnimator.start()
                }
            }
        }
    }

    /**
     * In PiP, playback continues after pause so the small window keeps playing.
     */
    override fun onPause() {
        super.onPause()
        if (!isInPip) pausePlayer()
    }

    /**
     * Setting isPlaying to false stops the progress timer from counting watched time.
     */
    fun pausePlayer() {
        if (presenter?.getDataManager()?.getWatermarkRotationStatus().isTrue()) RotationViewHelper.stop()
        player?.playWhenReady = false
        isPlaying = false
    }

    override fun onDestroy() {
        closeAndReport()
        super.onDestroy()
    }

    /**
     * Returning true on down makes the view receive the matching up. An up after a recorded down
     * runs the tap animation and then performClick, which fires the control's own click behaviour.
     * During sampling it returns false without handling the event.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (isSampling) return false

        when (event!!.action) {
            MotionEvent.ACTION_DOWN -> {
                v?.let { touchStates[it.id] = true }
                return true
            }
            MotionEvent.ACTION_UP -> {
                if (v != null && touchStates[v.id] == true) {
                    touchStates[v.id] = false
                    animateTapFeedback(v)
                    v.performClick()
                    return true
                }
            }
        }
        return false
    }

    /**
     * Counts down the remaining duration, duration minus position, in 200 ms ticks and starts
     * itself when constructed. Each tick passes the player position to updateSamplingTime. For
     * example, at 10000 ms of a 70000 ms video it runs for 60000 ms, which is 300 ticks.
     */
    private inner class PlayerTimer(currentPosition: Long, duration: Long) : CountDownTimer(duration - currentPosition, 200) {
        init {
            start()
        }

        override fun onTick(millisUntilFinished: Long) {
            val currentPosition = player?.currentPosition ?: AppConstants.PLAYER_POSITION_UNKNOWN
            updateSamplingTime(currentPosition)
        }

        override fun onFinish() {
        }
    }

    /**
     * Reads a JSON array of package names from the private "blocked_packages" preferences under
     * "packages" and passes the parsed list to onBlockedPackagesFetched. Parse errors are only
     * logged.
     */
    private fun loadBlockedPackages() {
        val sharedprefs = getSharedPreferences("blocked_packages", MODE_PRIVATE)
        val blockedPackagesJson = sharedprefs.getString("packages", null)

        if (blockedPackagesJson.checkIfValueContainsData()) {
            try {
                val type: Type = object : TypeToken<ArrayList<String>>() {}.type
                val blockedPackages: ArrayList<String> = Gson().fromJson(blockedPackagesJson, type)
                onBlockedPackagesFetched(blockedPackages)
            } catch (e: java.lang.Exception) {
                FirebaseCrashlytics.getInstance().log(e.message ?: "Exception while parsing blocked packages in ExoPlayerActivity:184")
            }
        }
    }

    /**
     * After the base handling, runs HarmfulPackageChecker in coroutineScope, which closeAndReport
     * cancels.
     */
    override fun onBlockedPackagesFetched(blockedPackages: ArrayList<String>) {
        super.onBlockedPackagesFetched(blockedPackages)
        coroutineScope.launch {
            HarmfulPackageChecker(this@OnlineExoPlayerActivity).checkHarmfulApps(blockedPackages, OnlineHarmfulAppsCallback(this, this@OnlineExoPlayerActivity))
        }
    }
}

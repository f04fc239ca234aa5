/*
 * Pre-join preview screen for a live session: it shows a CameraX preview and a microphone level
 * meter, lets the user toggle camera and mic and pick a lens, shows the session's details, and
 * then starts LiveSessionActivity. onCreate copies the launch extras into SessionPreviewViewModel,
 * which holds the state that the click handlers, the audio listener and the join intent all read.
 * Camera and audio are set up only once both CAMERA and RECORD_AUDIO are granted, either at once
 * in onCreate or later in handlePermissionResult. onResume and onPause start and stop the
 * recorder. The view model's hybrid-session LiveData decides whether the private-chat controls are
 * shown.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import analytics.Analytics
import analyzer.AmplitudeAnalyzer
import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import audio.AudioListener
import audio.AudioRecorder
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.data.model.liveClasses.SessionDataModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.liveClasses.SessionInfoDialogFragment
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import com.bumptech.glide.Glide
import com.google.common.util.concurrent.ListenableFuture
import com.google.gson.Gson
import databinding.ActivitySessionPreviewBinding
import extensions.gone
import extensions.isValid
import extensions.show
import javax.inject.Inject
import kotlin.math.sqrt
import api.ApiService
import utils.AppLogger
import utils.PermissionUseCase
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import utilities.DeeplinkNavigator
import viewmodel.LiveSessionViewModel
import viewmodel.SessionPreviewViewModel

/**
 * Keeps only views, the camera provider future and the main-thread handler; the toggles, ids and
 * flags are kept in the view model.
 */
class SessionPreviewActivity : BaseActivity() {

    /**
     * Filled by activityComponent.inject, which runs near the end of onCreate; it is used only
     * from click handlers and callbacks that run after that.
     */
    @Inject
    lateinit var dataManager: ApiService

    /**
     * Lazy, so vmFactory from BaseActivity is first used after super.onCreate, when
     * observeHmsSession reads the view model.
     */
    private val previewViewModel: SessionPreviewViewModel by lazy {
        ViewModelProvider(this, vmFactory)[SessionPreviewViewModel::class.java]
    }
    private lateinit var liveSessionViewModel: LiveSessionViewModel

    private lateinit var binding: ActivitySessionPreviewBinding
    /**
     * Stays null until camera setup runs, so before permission is granted the camera toggle and
     * lens spinner skip their rebind and unbind through the null-safe let.
     */
    private var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>? = null

    /**
     * Main-looper handler that carries amplitude readings to the UI thread; it stays null until
     * setupAudio, and any buffer that arrives before then is not shown.
     */
    private var handler: Handler? = null

    private val amplitudeListener by lazy {
        object : AudioListener {
            /**
             * Readings are ignored while the mic toggle is off, even though the recorder keeps
             * delivering buffers.
             */
            private fun updateAmplitude(amplitude: Int?) {
                if (previewViewModel.isMicEnabled && amplitude != null) {
                    // Square root, then integer division by 10, turns the amplitude into a dot
                    // index; for example 400 gives 20/10 = 2, 10000 gives 100/10 = 10, and
                    // anything below 100 gives 0.
                    val progress = sqrt(amplitude.toDouble()).toInt() / 10
                    binding.audioLevelIndicator.setCurrentProgressDot(progress)
                }
            }

            /**
             * The analyzer takes the raw buffer first and is then asked for its amplitude. The
             * value is captured before posting, so the UI shows the reading for this buffer.
             */
            override fun onAudioData(data: ByteArray?) {
                previewViewModel.amplitudeAnalyzer?.process(data)

                val amplitude = previewViewModel.amplitudeAnalyzer?.getAmplitude()
                Log.i("SessionPreviewActivity", "Amplitude: ==>>>>> $amplitude")
                handler?.post(Runnable {
                    updateAmplitude(amplitude)
                })
            }
        }
    }

    /**
     * Window features and flags are set before super.onCreate and setContentView, because
     * requestWindowFeature must come before any content is set. FLAG_SECURE keeps the screen out
     * of screenshots and screen recordings.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Writes into the bundle that super.onCreate receives; on a fresh launch the bundle is
        // null and nothing is written.
        savedInstanceState?.putBoolean("IS_PERMISSION_DIALOG_CANCELABLE", false)
        super.onCreate(savedInstanceState)
        binding = ActivitySessionPreviewBinding.inflate(layoutInflater)
        // observeHmsSession runs after the binding is inflated because its observers call
        // updatePrivateChat, which touches binding views.
        liveSessionViewModel = ViewModelProvider(this, vmFactory)[LiveSessionViewModel::class.java]
        observeHmsSession()
        setContentView(binding.root)

        // Missing extras fall back to -1 and false.
        previewViewModel.sessionType = intent?.getIntExtra("PARAM_TYPE", -1) ?: -1
        previewViewModel.isNewServiceEnabled =
            intent?.getBooleanExtra("PARAM_IS_NEW_SERVICE_ENABLED", false) ?: false

        setupActionBar()
        // a link (the tutor home's item) carries the session's id as its paramOne and its title as its paramTwo
        intent?.getParcelableExtra<DeeplinkModel>(DeeplinkNavigator.EXTRA_DEEPLINK)?.let { intent.putExtra("LIVE_SESSION_ID", it.paramOne).putExtra("PARAM_TITLE", it.paramTwo) }
        // Runs after the deeplink rewrite above, so an id and title taken from a link are read
        // like normal extras.
        readIntentData()
        activityComponent.inject(this)

        // Camera and audio start at once only if both permissions are already held; otherwise
        // request 1026 is raised, and handlePermissionResult either starts them or closes the
        // screen.
        if (isPermissionGranted(Manifest.permission.CAMERA) && isPermissionGranted(Manifest.permission.RECORD_AUDIO)) {
            setupCameraAndAudio()
        } else {
            val deniedPermissions = previewViewModel.getPermissionRequests(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA
            )
            requestPermissions(PermissionUseCase.Request1026(1026, deniedPermissions))
        }
        setupClickListeners()

        // Stays null when there is no PARAM_LIST extra; the raw JSON string is also passed on
        // unchanged when joining.
        previewViewModel.paramList =
            intent.getStringExtra("PARAM_LIST")?.let { Gson().fromJson(it, ParamList::class.java) }
    }

    private fun readIntentData() {
        AppLogger.d("SessionPreviewActivity", "getIntentData: ")

        previewViewModel.isExistingSession = intent.getStringExtra("PARAM_IS_EXISTING_SESSION")
        title = intent.getStringExtra("PARAM_TITLE")
        previewViewModel.sessionTitle = intent.getStringExtra("PARAM_TITLE").orEmpty()
        previewViewModel.whoCalledMe = intent.getStringExtra("PARAM_WHO_CALLED_ME").orEmpty()
        previewViewModel.isTrialClass = intent.getBooleanExtra("PARAM_IS_TRIAL_CLASS", false)
        previewViewModel.agoraMode = intent.getIntExtra("PARAM_IS_AGORA", -1)
        // Rejects an empty id and the literal text "null"; in either case sessionId is left as it
        // was. A valid id is parsed from its string form into an Int.
        if(intent.getStringExtra("LIVE_SESSION_ID").isValid() && intent.getStringExtra(
                "LIVE_SESSION_ID") != "null") {
            previewViewModel.sessionId = intent.getStringExtra("LIVE_SESSION_ID")?.toInt() ?: -1
        }
    }

    // Hybrid sessions hide the private chat customisation, other sessions show it
    private fun updatePrivateChat(isHybridSession: Boolean) {
        if(isHybridSession) {
            binding.switchPrivateChat.gone()
            binding.tvCustomisations.gone()
            binding.tvPrivateChat.gone()
            binding.tvPrivateChatDescription.gone()
        } else {
            binding.switchPrivateChat.show()
            binding.tvCustomisations.show()
            binding.tvPrivateChat.show()
            binding.tvPrivateChatDescription.show()
        }
    }

    private fun setupActionBar() {
        supportActionBar?.hide()

        // Hides the status and navigation bars. With the IMMERSIVE flag they stay hidden until the
        // user swipes from a screen edge, and the LAYOUT flags keep the content laid out as if the
        // bars were absent.
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    /**
     * Both the older and the V3 session responses feed the same toggle; they differ only in where
     * the hybridSession flag is nested.
     */
    private fun observeHmsSession() {
        previewViewModel.hmsSessionLiveData.observe(this, Observer {
            updatePrivateChat(it.data.hybridSession)
        })
        previewViewModel.hmsSessionV3LiveData.observe(this, Observer {
           updatePrivateChat(it.data.hms.hybridSession)
        })
    }

    /**
     * The recorder is created with the amplitude listener but is started only by onResume.
     */
    private fun setupAudio() {
        previewViewModel.audioRecorder = AudioRecorder(amplitudeListener)
        previewViewModel.amplitudeAnalyzer = AmplitudeAnalyzer()
        handler = Handler(Looper.getMainLooper())
    }

    private fun initCamera() {
        cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        // The listener runs on the main executor once the provider is ready, and binds the preview
        // with the lens currently held in the view model.
        cameraProviderFuture?.addListener(
            {
                cameraProviderFuture?.let {
                    bindCameraPreview(it.get())
                }
            },
            ContextCompat.getMainExecutor(this)
        )
    }

    private fun bindCameraPreview(cameraProvider: ProcessCameraProvider) {
        // Unbinding first lets this method be called again to rebind with a different lens without
        // a conflicting use case staying bound.
        cameraProvider.unbindAll()
        val preview: Preview = Preview.Builder().build()

        // The lens facing comes from the spinner's cameraFacing value, so changing the spinner
        // rebinds with the chosen lens.
        val cameraSelector: CameraSelector =
            CameraSelector.Builder().requireLensFacing(previewViewModel.cameraFacing).build()

        preview.setSurfaceProvider(binding.previewView.surfaceProvider)

        // Bound to this activity's lifecycle, so CameraX starts and stops the preview as the
        // activity starts and stops.
        cameraProvider.bindToLifecycle(this as LifecycleOwner, cameraSelector, preview)
    }

    private fun setupCameraAndAudio() {
        initCamera()
        setupAudio()
    }

    private fun setupClickListeners() {
        binding.title.text = title
        // Each tap flips isCameraEnabled. On: rebind the preview and hide the disabled overlay.
        // Off: unbind every use case and show the overlay with the user's avatar and a message.
        binding.cameraButton.setOnClickListener {
            previewViewModel.isCameraEnabled = !previewViewModel.isCameraEnabled
            if (previewViewModel.isCameraEnabled) {
                cameraProviderFuture?.let { bindCameraPreview(it.get()) }
                binding.cameraButton.setImageDrawable(
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.ic_live_class_video_enabled
                    )
                )
                binding.cameraButton.background =
                    ContextCompat.getDrawable(this, R.drawable.circular_bg_live_class_buttons_enabled)
                previewViewModel.isTutorVideoEnabled = true
                binding.includeTutorVideoDisabledLayout.root.gone()
            } else {
                // unbindAll stops the preview entirely; turning the camera on again rebinds
                // through bindCameraPreview.
                cameraProviderFuture?.let { it.get().unbindAll() }
                previewViewModel.isTutorVideoEnabled = false
                binding.cameraButton.setImageDrawable(
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.ic_live_class_video_disabled
                    )
                )
                binding.cameraButton.background =
                    ContextCompat.getDrawable(this, R.drawable.circular_bg_live_class_buttons_disabled)
                updateMessage()
                showTutorVideoDisabled()
            }
            Analytics.logEvent(
                "live_class_preview_camera",
                hashMapOf("status" to previewViewModel.isCameraEnabled),
                this
            )
        }

        // The mic toggle changes only flags and icons; the recorder keeps running, and
        // updateAmplitude just stops drawing while the mic is off.
        binding.micButton.setOnClickListener {
            previewViewModel.isMicEnabled = !previewViewModel.isMicEnabled
            if (previewViewModel.isMicEnabled) {
                binding.micButton.setImageDrawable(
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.ic_live_class_mic_enabled
                    )
                )
                binding.micButton.background =
                    ContextCompat.getDrawable(this, R.drawable.circular_bg_live_class_buttons_enabled)
                previewViewModel.isTutorAudioEnabled = true
                updateMessage()
            } else {
                previewViewModel.isMicEnabled = false
                binding.micButton.setImageDrawable(
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.ic_live_class_mic_disabled
                    )
                )
                binding.micButton.background =
                    ContextCompat.getDrawable(this, R.drawable.circular_bg_live_class_buttons_disabled)
                previewViewModel.isTutorAudioEnabled = false
                updateMessage()
                binding.audioLevelIndicator.setCurrentProgressDot(-1) // reset for mic OFF
            }
            Analytics.logEvent(
                "live_class_preview_mic",
                hashMapOf("status" to previewViewModel.isMicEnabled),
                this
            )
        }
        binding.backButton.setOnClickListener { finish() }
        binding.ivSessionInfo.setOnClickListener { showSessionInfo() }

        // Spinner entries come from the live_class_camera_devices array, and their positions map
        // to lenses in the listener below.
        val cameraAdapter = ArrayAdapter.createFromResource(
            this,
            R.array.live_class_camera_devices,
            android.R.layout.simple_spinner_item
        )
        cameraAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.cameraSpinner.adapter = cameraAdapter
        binding.cameraSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // Position 1 selects the front camera, any other position the back camera
                previewViewModel.cameraFacing = when (pos) {
                    0 -> CameraSelector.LENS_FACING_BACK
                    1 -> CameraSelector.LENS_FACING_FRONT
                    else -> CameraSelector.LENS_FACING_BACK
                }
                // A lens change while the camera is off is only stored; it takes effect the next
                // time the camera is enabled.
                if (previewViewModel.isCameraEnabled) {
                    cameraProviderFuture?.let { bindCameraPreview(it.get()) }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // Starts on position 1, the front lens, and the listener applies that choice.
        binding.cameraSpinner.setSelection(1)

        val micAdapter = ArrayAdapter.createFromResource(
            this,
            R.array.live_class_mic_devices,
            android.R.layout.simple_spinner_item
        )
        micAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.micSpinner.adapter = micAdapter

        // The private-chat switch state is stored in the view model before the live screen starts;
        // the dialog's Join also comes through this handler.
        binding.joinButton.setOnClickListener {
            updateTutorPrivateChat(binding.switchPrivateChat.isChecked)
            // Most values come from extras stored in onCreate; sessionId goes back to a string.
            startActivity(
                LiveSessionActivity.createIntent(
                    this,
                    isTutor = dataManager.getUserType() == 3,
                    liveSessionId = previewViewModel.sessionId.toString(),
                    isFromNotification = false,
                    isExistingSession = previewViewModel.isExistingSession,
                    whoCalledMe = previewViewModel.whoCalledMe,
                    agoraToken = null,
                    liveSessionTitle = previewViewModel.sessionTitle,
                    serializedParamList = intent.getStringExtra("PARAM_LIST"),
                    tpRoomName = "",
                    isTrialClass = previewViewModel.isTrialClass,
                    isAgoraEnabled = previewViewModel.isNewServiceEnabled,
                    agoraMode = previewViewModel.agoraMode,
                    isAgoraSession = previewViewModel.isAgoraEnabled,
                    role = previewViewModel.userRole,
                    meetingUrl = previewViewModel.meetingUrl
                )
            )
            // Finishing removes the preview from the back stack, so leaving the live session does
            // not return here.
            finish()
        }
    }

    /** The session's details from the backend in the session info dialog; its Join joins. */
    private fun showSessionInfo() {
        // Loads the session on the io scheduler, reduces the response to its data object, and
        // builds the dialog on the ui scheduler; a failure goes to onError with its message.
        dataManager.fetchLiveSession(dataManager.getAccessToken(), previewViewModel.sessionId)
            .map { it.getAsJsonObject("data") }
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ session ->
                val start = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
                    .apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(session.get("startTime").asString)
                // The start time is parsed as UTC from the ISO-style text with a literal Z and
                // shown in the device's default locale and time zone; duration is passed as an Int
                // to the live_session_duration string.
                val model = SessionDataModel().apply {
                    headingText = session.get("title").asString
                    subHeadingText = getString(R.string.live_session_duration, session.get("duration").asInt)
                    sessionList = arrayListOf(SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()).format(start!!))
                    leftButtonText = getString(R.string.live_close)
                    rightButtonText = getString(R.string.live_join)
                }
                SessionInfoDialogFragment.newInstance(model).apply {
                    setCallback(object : SessionInfoDialogFragment.SessionDialogListener {
                        override fun onSessionConfirmed() {
                            // Confirming in the dialog simulates a tap on Join, so both paths run
                            // the same join logic.
                            binding.joinButton.performClick()
                        }
                    })
                }.show(supportFragmentManager, SessionInfoDialogFragment.getTag())
            }) { onError(it.message) }
    }

    /**
     * Shows the camera-off overlay and loads the user's profile image into its avatar with Glide.
     */
    private fun showTutorVideoDisabled() {
        binding.includeTutorVideoDisabledLayout.root.show()
        val imageView: ImageView = binding.includeTutorVideoDisabledLayout.avatarImage
        Glide.with(this).load(dataManager.getUserImageUrl())
            .into(imageView)
    }

    /**
     * The combined mic-and-video message is used only when both are off; any other case shows the
     * video-only message.
     */
    private fun updateMessage() {
        val message: String =
            if (!previewViewModel.isMicEnabled && !previewViewModel.isCameraEnabled) {
                this.getString(R.string.you_have_turned_off_their_mic_and_video)
            } else {
                this.getString(R.string.you_has_turned_off_their_video)
            }
        binding.includeTutorVideoDisabledLayout.messageText.text = message
    }

    private fun updateTutorPrivateChat(isEnabled: Boolean) {
        AppLogger.d("SessionPreviewActivity", "updateTutorPrivateChatValue: $isEnabled")
        previewViewModel.tutorPrivateChat = isEnabled
    }

    /**
     * Request 1026 is the camera-and-audio request from onCreate. Granting it starts camera and
     * audio; refusing it, or any other request arriving here, shows a toast and closes the screen.
     */
    override fun handlePermissionResult(permissionUseCase: PermissionUseCase) {
        super.handlePermissionResult(permissionUseCase)
        when (permissionUseCase) {
            is PermissionUseCase.Request1026 -> {
                if (permissionUseCase.isGranted()) {
                    setupCameraAndAudio()
                } else {
                    showToast(this.getString(R.string.camera_storage_permission_required))
                    finish()
                }
            }

            else -> {
                showToast(this.getString(R.string.camera_audio_permission_required))
                finish()
            }
        }
    }

    /**
     * The null-safe call does nothing until setupAudio has created the recorder.
     */
    override fun onResume() {
        super.onResume()
        previewViewModel.audioRecorder?.start()
    }

    /**
     * Stops capture whenever the screen leaves the foreground; onResume starts it again.
     */
    override fun onPause() {
        super.onPause()
        previewViewModel.audioRecorder?.stop()
    }

    companion object IntentBuilder {
        /**
         * The extra keys must match those read in onCreate and readIntentData. The session id is
         * passed as a String, which readIntentData parses into an Int.
         */
        fun build(
            context: Context, isTutor: Boolean, sessionID: String, isFromNotification: Boolean,
            existingSession: String?, whoCalledMe: String, isTrialClass: Boolean?, agoraMode: Int?,
            title: String?, type: Int, shouldUseNewServices: Boolean): Intent =
            Intent(context, SessionPreviewActivity::class.java)
                .putExtra("PARAM_IS_TUTOR", isTutor)
                .putExtra("LIVE_SESSION_ID", sessionID)
                .putExtra("PARAM_IS_DEEPLINK", isFromNotification)
                .putExtra("PARAM_IS_EXISTING_SESSION", existingSession)
                .putExtra("PARAM_WHO_CALLED_ME", whoCalledMe)
                .putExtra("PARAM_IS_TRIAL_CLASS", isTrialClass)
                .putExtra("PARAM_IS_AGORA", agoraMode)
                .putExtra("PARAM_TITLE", title)
                .putExtra("PARAM_TYPE", type)
                .putExtra("PARAM_IS_NEW_SERVICE_ENABLED", shouldUseNewServices)
    }
}

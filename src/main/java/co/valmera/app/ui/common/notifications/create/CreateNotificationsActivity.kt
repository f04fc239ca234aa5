/*
 * Builds and sends a custom notification from a form with a title, detail text, recipient groups,
 * a landing screen, an optional image, an optional schedule time and an SMS option. onCreate fills
 * the form in one of three ways: from an incoming VIEW link, from plain extras, or from an
 * existing NotificationData for editing. It then wires the listeners, and recipients, images and
 * landing screens come back through onActivityResult under request codes 112, 233, 236 and 101.
 * The request state lives in fields: the selection lists, the *Selected flags, imageUrl,
 * imageName, isImageFromUrl, scheduleCalendar and landingModel. buildNotificationJson turns that
 * state into one JSON string, which goes straight to the presenter for a remote image or to
 * AttachmentUploadService for a local one. While SMS is checked, debounced text changes ask the
 * presenter for an SMS count, which onSmsCountLoaded displays.
 */
package co.valmera.app.ui.common.notifications.create

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.ScrollingMovementMethod
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.notifications.NotificationData
import co.valmera.app.data.model.notifications.RecipientModel
import co.valmera.app.data.model.sms.SmsCountDetailModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.attachment.AttachmentUploadService
import co.valmera.app.ui.common.bottomSheet.MyBottomSheetDTO
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.notifications.create.notificationRecipients.NotificationRecipientsActivity
import co.valmera.app.ui.common.notifications.landing.LandingActivity
import co.valmera.app.ui.common.notifications.landing.LandingModel

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import databinding.CreateNotificationsBinding

import events.NotificationSentEvent

import notificationpresenter.CreateNotificationsPresenter
import notificationpresenter.CreateNotificationsView

import analytics.Analytics

import utils.ViewUtils

import bottomsheet.MyBottomSheetFragment
import bottomsheet.MyBottomSheetListener

import helpers.DateFormatter
import utils.DateUtils2
import utilities.DeeplinkNavigator
import utils.FileUtils as ErrorLogger
import utils.FileUtils2
import helpers.ImageLoader

import pickers.DatePickerFragment
import pickers.TimePickerFragment

import adapters.RecipientsAdapter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.io.File
import java.util.Calendar
import java.util.concurrent.TimeUnit

import javax.inject.Inject

import kotlin.math.roundToInt

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import droidninja.filepicker.FilePickerBuilder
import droidninja.filepicker.models.sort.SortingTypes

/**
 * Acts as the presenter's view. It is also the listener for chip removal in the recipients adapter
 * and for option picks in the upload-type bottom sheet.
 */
class CreateNotificationsActivity : BaseActivity(), CreateNotificationsView, RecipientsAdapter.Listener,
    MyBottomSheetListener {

    private lateinit var binding: CreateNotificationsBinding

    /**
     * Set once a VIEW link has filled the form, so the next back press opens the login landing
     * screen instead of returning. onBackPressed clears it.
     */
    private var shouldRedirectToLogin: Boolean = false
    /**
     * Server id of the notification being edited. It is passed to editNotification or as PARAM_ID
     * to the upload service, and stays null when creating.
     */
    private var notificationId: String? = null
    private var appDownloadsRecipient: RecipientModel? = null

    /**
     * Recipient selections returned by the recipients screen under request 112. They are sent back
     * when that screen is reopened so it can restore its state, and their value fields become the
     * id arrays in buildNotificationJson.
     */
    private var selectedBatches: ArrayList<RecipientModel>? = null
    private var selectedCourses: ArrayList<RecipientModel>? = null
    private var unselectedBatches: ArrayList<RecipientModel>? = null
    private var unselectedCourses: ArrayList<RecipientModel>? = null

    private var messageLength: Int = 0
    private var recipientsAdapter: RecipientsAdapter? = null
    private var scheduleCalendar: Calendar? = null
    /**
     * These three flags decide which recipient groups go into the JSON. openRecipients clears the
     * ones whose data exists, and onActivityResult sets them again from the result or, on cancel,
     * from the kept lists.
     */
    private var isAppDownloadsSelected: Boolean = false
    private var isBatchesSelected: Boolean = false
    private var isCoursesSelected: Boolean = false
    /**
     * True once an existing notification is loaded. It locks recipients, keeps the loaded schedule
     * time and switches sending to the edit API tag.
     */
    private var isEdit: Boolean = false
    private var totalNotificationCount: Int = 0

    /**
     * searchSubject receives detail text while SMS is on. searchDisposable holds its debounced
     * subscription until onDestroy.
     */
    private var searchSubject: PublishSubject<String>? = null
    private var searchDisposable: Disposable? = null
    private var textWatcher: TextWatcher? = null

    private var infoMessageSheet: InfoMessageSheet? = null

    private var landingModel: LandingModel? = null
    @Inject
    lateinit var presenter: CreateNotificationsPresenter<CreateNotificationsView>

    private val logTag: String = "CreateNotificationsActi"

    /**
     * Chip labels shown by recipientsAdapter, one per selected group, which are also joined into
     * the recipients JSON field. onSendClick treats an empty list as no recipient chosen.
     */
    private var recipientLabels: ArrayList<String>? = ArrayList()
    /**
     * -1 means the recipients screen returned no value. Any other number is written as allCourses
     * or allBatches in the JSON.
     */
    private var allCoursesSelected: Int? = -1
    private var allBatchesSelected: Int? = -1
    /**
     * Records which add-image control opened the upload sheet, icon or text. It is set before the
     * sheet is shown, because reading this lateinit before any assignment throws.
     */
    private lateinit var clickFrom: String
    /**
     * True when imageUrl points to a remote image, so sending skips the upload service. False when
     * imageName holds a local file path picked on the device.
     */
    private var isImageFromUrl = false
    private var imageUrl: String = ""
    private var imageName: String? = ""

    companion object {
        /** The image library page that "Select from library" opens. */
        const val LIBRARY_URL = "http://library.example/?token={hash}"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = CreateNotificationsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Injection must come before any use of presenter. setupViews must also run before the
        // form is filled, because filling uses the recipientsAdapter, scheduleCalendar and
        // textWatcher that setupViews creates.
        injectDependencies()
        setupViews()
        // A VIEW intent is an incoming link whose path segments fill the form. Index 2 is the
        // title, index 3 the detail, and with five segments index 4 is loaded as a banner
        // URL. Segment counts other than 3, 4 or 5 leave the form empty.
        if (intent.action != null && intent.action == Intent.ACTION_VIEW) {
            try {
                // Without a login the link is not applied: the login landing screen opens and this
                // screen finishes.
                if (presenter.isLoggedIn()) {
                    intent?.data?.pathSegments?.apply {
                        when {
                            size == 3 -> binding.notificationTitle.setText(this[2])
                            size == 4 -> {
                                binding.notificationTitle.setText(this[2])
                                binding.notificationDetail.setText(this[3])
                            }
                            size == 5 -> {
                                binding.notificationTitle.setText(this[2])
                                binding.notificationDetail.setText(this[3])
                                // An empty fifth segment leaves the banner hidden. A non-empty one
                                // is trimmed before loading.
                                this[4]?.takeIf { it.isNotEmpty() }?.let { url ->
                                    showBannerImage(url.trim())
                                }
                            }
                        }
                    }
                    shouldRedirectToLogin = true
                } else {
                    startActivity(Intent(this@CreateNotificationsActivity, LoginLandingActivity::class.java))
                    finish()
                }
            } catch (e: Exception) {
                ErrorLogger.logException(e)
                showMessageRes(R.string.error_loading)
                finish()
                return
            }
        } else {
            // Without a VIEW action, extras prefill the title, detail and banner. A non-null
            // PARAM_NOTIFICATION_DATA also switches the screen into edit mode.
            if (intent.hasExtra("PARAM_NOTIFICATION_TITLE_TEXT")) {
                binding.notificationTitle.setText(intent.getStringExtra("PARAM_NOTIFICATION_TITLE_TEXT"))
            }
            if (intent.hasExtra("PARAM_NOTIFICATION_DETAIL_TEXT")) {
                binding.notificationDetail.setText(intent.getStringExtra("PARAM_NOTIFICATION_DETAIL_TEXT"))
            }
            if (intent.hasExtra("PARAM_NOTIFICATION_BANNER_IMAGE_URL")) {
                intent.getStringExtra("PARAM_NOTIFICATION_BANNER_IMAGE_URL")?.takeIf { it.isNotEmpty() }?.let {
                    showBannerImage(it.trim())
                }
            }
            if (intent.hasExtra("PARAM_NOTIFICATION_DATA") && intent.getParcelableExtra<NotificationData>("PARAM_NOTIFICATION_DATA") != null) {
                fillFormFromNotification(intent)
                isEdit = true
            }
        }

        // Runs after isEdit is known, so the current-time default for the schedule is only written
        // for new notifications and a loaded schedule time is kept.
        setupListeners()
    }
    /**
     * Shows a remote image as a banner. It stores the URL and, as the name, the text after its
     * last slash, for example pic.png from a path ending in /media/pic.png. It also marks the
     * image as remote so sending skips the upload, then loads it with Glide.
     */
    private fun showBannerImage(it: String) {
        binding.attachmentLayout.root.visibility = View.VISIBLE
        binding.attachmentLayout.attachmentActionView.visibility = View.GONE
        binding.iconView.visibility = View.GONE
        binding.bannerView.visibility = View.VISIBLE
        val name = getFileName(it)
        this.imageUrl = it
        this.imageName = name
        isImageFromUrl = true

        val imgLoad: RequestBuilder<Drawable> = Glide.with(baseContext)
            .load(it)
        imgLoad.into(binding.attachmentLayout.attachmentImage)
        binding.attachmentLayout.attachmentInfoView.visibility = View.GONE
        binding.attachmentLayout.attachmentName.text = name
        binding.attachmentLayout.attachmentTypeIcon.setImageResource(R.drawable.ic_image_black)
        binding.attachmentLayout.attachmentRemove.setOnClickListener {
            onClearImageClick(it)
        }
        // The scroll is posted so it runs after the newly shown attachment has been laid out,
        // letting the scroll reach its new bottom.
        binding.scrollView.post {
            scrollToBottomAfterImage()
        }
    }

    /**
     * Puts an existing notification into the form for editing. The caller has already checked that
     * the extra is non-null, which the !! relies on. The type is mapped to its display name for
     * the title, the saved deeplink JSON is read back as a LandingModel, and a stored image gets
     * its own clear handler.
     */
    @SuppressLint("SetTextI18n")
    private fun fillFormFromNotification(intent: Intent) {
        val notification = intent.getParcelableExtra<NotificationData>("PARAM_NOTIFICATION_DATA")
        notificationId = notification?._id
        // Chips can't be removed while editing, which matches onRecipientRemoved ignoring removals
        // in edit mode.
        recipientsAdapter?.setRemovable(false)
        notification!!.type?.let { type -> if (!TextUtils.isEmpty(type)) binding.notificationTitle.setText(DateFormatter.getNotificationTypeName(this@CreateNotificationsActivity, type)) }
        notification.sendSMS?.let { sendSMS ->
            if (sendSMS == 1) {
                binding.smsCheckBox.isChecked = true
                binding.smsInfoIcon.visibility = View.VISIBLE
                binding.smsCountProgress.visibility = View.VISIBLE
                // The watcher is attached here directly because the checkbox listener isn't set
                // yet, so ticking the box at this point does not run onSmsToggled.
                binding.notificationDetail.addTextChangedListener(textWatcher)
            }
        }
        notification.message?.let { message ->
            if (!TextUtils.isEmpty(message)) {
                binding.notificationDetail.setText(message)
                messageLength = notification.message!!.length
            }
        }
        notification.deeplinkForEdit?.let { deeplink ->
            if (!TextUtils.isEmpty(deeplink)) {
                // The landing label shown is paramOne.name when paramOne exists, otherwise the
                // model's own name. Request 101 results follow the same rule.
                Gson().fromJson(deeplink, LandingModel::class.java)?.let {
                    landingModel = it
                    it.paramOne?.let { screen ->
                        if (!TextUtils.isEmpty(screen.name)) {
                            binding.landingScreenName.setText(screen.name)
                            binding.landingScreenSelectedView.visibility = View.VISIBLE
                        }
                    } ?: kotlin.run {
                        if(!TextUtils.isEmpty(it.name)) {
                            binding.landingScreenName.setText(it.name)
                            binding.landingScreenSelectedView.visibility = View.VISIBLE
                        }
                    }
                }
            }
        }
        notification.scheduledAt?.let { scheduledAt ->
            if (!TextUtils.isEmpty(scheduledAt)) {
                binding.scheduleSwitch.isChecked = true
                binding.sendButton.text = getString(R.string.schedule)
                binding.scheduleLayout.visibility = View.VISIBLE
                println("Scheduled at time received from server: $scheduledAt")
                // Parsed with the same pattern that buildNotificationJson uses when it writes
                // scheduledAt back. The calendar object comes from setupViews.
                scheduleCalendar?.time = DateFormatter.parseDate(notification.scheduledAt, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")!!
                println("Scheduled at time received from server to IST: ${scheduleCalendar?.time}")
                scheduleCalendar?.time?.time?.let { binding.scheduledTime.text = DateUtils2.DateTimeFormatter.formatDateTime(it) }
            }
        }
        // A stored image is shown with imageUrl set while isImageFromUrl keeps its earlier value.
        // Its remove action clears only the view, the name and the URL.
        if (ViewUtils.isNotNullOrEmpty(notification.imageUrl)) {
            imageUrl = notification.imageUrl.toString()
            binding.attachmentLayout.root.visibility = View.VISIBLE
            ImageLoader.loadImage(binding.attachmentLayout.attachmentImage, notification.imageUrl, R.drawable.course_placeholder)

            this.imageName = notification.imageName
            binding.attachmentLayout.attachmentActionView.visibility = View.GONE
            binding.attachmentLayout.attachmentInfoView.visibility = View.GONE
            if (!TextUtils.isEmpty(notification.imageName)) {
                binding.attachmentLayout.attachmentName.visibility = View.VISIBLE
                binding.attachmentLayout.attachmentName.text = notification.imageName
            } else {
                binding.attachmentLayout.attachmentName.visibility = View.INVISIBLE
            }
            binding.attachmentLayout.attachmentTypeIcon.setImageResource(R.drawable.ic_image_black)
            binding.attachmentLayout.attachmentRemove.setOnClickListener { onClearDeeplinkImageClick(it) }
        }

        // The saved recipients string is split on commas into chip labels for display only.
        // recipientLabels stays empty, which is why onSendClick skips its label check when
        // editing.
        notification.recipients?.takeIf { it.isNotEmpty() }?.let {
            val items = it.split(",")
            recipientsAdapter?.updateItems(ArrayList(items))
        }
    }

    /**
     * Clears an image loaded from an existing notification. isImageFromUrl is not changed here.
     */
    private fun onClearDeeplinkImageClick(view: View) {
        binding.attachmentLayout.root.visibility = View.GONE
        this.imageName = ""
        imageUrl = ""
    }


    /**
     * Disposes the debounced SMS-count subscription so no late reply reaches a destroyed activity.
     */
    override fun onDestroy() {
        searchDisposable?.let {
            if (!it.isDisposed) {
                searchDisposable?.dispose()
            }
        }
        super.onDestroy()
    }


    private fun scrollToBottomAfterImage() {
        binding.scrollView.fullScroll(View.FOCUS_DOWN)
    }

    /**
     * Called by the presenter after a direct create or edit. It leaves through onBackPressed, so a
     * screen opened from a link still goes to login.
     */
    override fun onSuccess() {
        onBackPressed()
    }

    /**
     * Updates the SMS counter from the presenter's reply. The counter is left alone when the text
     * is blank, so the zero set by afterTextChanged stays. The info sheet is built only once, from
     * the first reply with messages, and later replies don't replace it.
     */
    override fun onSmsCountLoaded(response: SmsCountDetailModel?) {
        if (response == null) return

        val text = binding.notificationDetail.text
        if (!text.isNullOrBlank()) {
            binding.smsCountProgress.setText(response.smsLength.toString())
            binding.smsCountProgress.setProgress(response.smsPercentage)
        }

        if (infoMessageSheet == null && !response.infoMessageList.isNullOrEmpty()) {
            infoMessageSheet = InfoMessageSheet.newInstance(response.infoMessageList!!)
        }

    }


    /**
     * Requests 112, 236 and 101 are the recipients, library web view and landing screens started
     * by this class. Request 233 takes a SELECTED_PHOTOS list of Uris.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            233 -> {
                if (resultCode == Activity.RESULT_OK && data != null && data.getParcelableArrayListExtra<Uri>(
                        "SELECTED_PHOTOS") != null) {
                    val photos: ArrayList<Uri>? =
                        data.getParcelableArrayListExtra("SELECTED_PHOTOS")
                    if (photos != null && photos.size > 0) {
                        // Each Uri becomes a file path, and with several the last one wins.
                        // openFilePicker limits the pick to one.
                        for (photoUri in photos) {
                            this.imageName = FileUtils2.getPath(this, photoUri.toString())
                        }
                        // A local pick replaces any remote image, so sending goes through the
                        // upload service with this path.
                        isImageFromUrl = false
                        this.imageUrl = ""

                        binding.attachmentLayout.root.visibility = View.VISIBLE
                        binding.attachmentLayout.attachmentActionView.visibility = View.GONE
                        ImageLoader.loadImage(binding.attachmentLayout.attachmentImage, imageName)
                        binding.attachmentLayout.attachmentInfoView.visibility = View.GONE
                        val file = File(imageName ?: "")
                        val bmOptions = BitmapFactory.Options()
                        // decodeFile returns null when the path can't be decoded; a null bitmap
                        // then falls back to the icon preview.
                        val bmp = BitmapFactory.decodeFile(file.absolutePath, bmOptions)
                        // The decoded size picks the preview: ratio type 2 shows the banner, and
                        // any other value shows the icon. That includes 0 for a file that can't be
                        // decoded.
                        val aspectRatio: Int = if (bmp != null) getAspectRatioType(bmp.width, bmp.height) else 0

                        if (aspectRatio == 2) {
                            binding.bannerView.visibility = View.VISIBLE
                            binding.iconView.visibility = View.GONE
                        } else {
                            binding.iconView.visibility = View.VISIBLE
                            binding.bannerView.visibility = View.GONE
                        }
                        imageName?.let {
                            binding.attachmentLayout.attachmentName.text = getFileName(it)
                        }
                        binding.attachmentLayout.attachmentTypeIcon.setImageResource(R.drawable.ic_image_black)
                        binding.attachmentLayout.attachmentRemove.setOnClickListener {
                            onClearIconClick(it)
                        }
                        binding.scrollView.post {
                            scrollToBottomAfterIcon()
                        }
                    }
                }
            }
            // Rebuilds chips and flags from the recipients screen's result. Example: two batches,
            // no courses and an app-downloads object named N give two labels, "2 " plus the
            // batch_s text, and N. In that case isBatchesSelected and isAppDownloadsSelected are
            // true.
            112 -> if (resultCode == Activity.RESULT_OK && data != null) {
                recipientLabels = ArrayList()
                appDownloadsRecipient =
                    data.getParcelableExtra("PARAM_APP_DOWNLOADS_OBJECT")
                selectedBatches =
                    data.getParcelableArrayListExtra<RecipientModel>("PARAM_SELECTED_BATCHES_ARRAY")
                selectedCourses =
                    data.getParcelableArrayListExtra<RecipientModel>("PARAM_SELECTED_COURSES_ARRAY")
                unselectedBatches =
                    data.getParcelableArrayListExtra<RecipientModel>("PARAM_UNSELECTED_BATCHES_ARRAY")
                unselectedCourses =
                    data.getParcelableArrayListExtra<RecipientModel>("PARAM_UNSELECTED_COURSES_ARRAY")
                allCoursesSelected =
                    data.getIntExtra("PARAM_ALL_COURSES_SELECTED", -1)
                allBatchesSelected =
                    data.getIntExtra("PARAM_ALL_BATCHES_SELECTED", -1)

                if (selectedBatches != null && selectedBatches!!.size > 0) {
                    isBatchesSelected = true
                    recipientLabels!!.add(
                        selectedBatches!!.size.toString() + " " + getString(
                            R.string.batch_s
                        )
                    )
                }

                if (selectedCourses != null && selectedCourses!!.size > 0) {
                    isCoursesSelected = true
                    recipientLabels!!.add(
                        selectedCourses!!.size.toString() + " " + getString(
                            R.string.course_s
                        )
                    )
                }

                if (appDownloadsRecipient?.name != null) {
                    isAppDownloadsSelected = true
                    recipientLabels!!.add(appDownloadsRecipient!!.name!!)
                }

                // If nothing was picked, the chips are cleared and the user is asked to choose at
                // least one recipient.
                if (isAppDownloadsSelected || isBatchesSelected || isCoursesSelected) {
                    recipientLabels?.let {
                        recipientsAdapter?.updateItems(it)
                    }
                } else {
                    recipientLabels?.let {
                        recipientsAdapter?.clearItems()
                    }

                    showMessage(getString(R.string.select_atleast_one_recipient))
                }
            } else {
                // On cancel or missing data, openRecipients has already cleared the flags, so they
                // are restored from the selections kept from before.
                isBatchesSelected = !selectedBatches.isNullOrEmpty()
                isCoursesSelected = !selectedCourses.isNullOrEmpty()
                isAppDownloadsSelected = appDownloadsRecipient?.name != null
            }
            236 -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val bundle = data.getBundleExtra("data")
                    val imageUrl = bundle?.getString("imgUrl")
                    val imageName = bundle?.getString("imgTitle")
                    // Only URLs starting with https are accepted. Anything else, or no URL, leaves
                    // the form unchanged.
                    if (imageUrl?.startsWith("https") == true) {
                        binding.attachmentLayout.root.visibility = View.VISIBLE
                        binding.attachmentLayout.attachmentActionView.visibility = View.GONE
                        binding.iconView.visibility = View.GONE
                        binding.bannerView.visibility = View.VISIBLE
                        val url = imageUrl.trim()
                        val name = imageName?.trim()
                        this.imageUrl = url
                        this.imageName = name
                        isImageFromUrl = true
                        val imgLoad: RequestBuilder<Drawable> = Glide.with(baseContext)
                            .load(url)
                        imgLoad.into(binding.attachmentLayout.attachmentImage)

                        binding.attachmentLayout.attachmentInfoView.visibility = View.GONE
                        binding.attachmentLayout.attachmentName.text = name
                        binding.attachmentLayout.attachmentTypeIcon.setImageResource(R.drawable.ic_image_black)
                        binding.attachmentLayout.attachmentRemove.setOnClickListener {
                            onClearBannerClick(it)
                        }
                        binding.scrollView.post {
                            scrollToBottomAfterBanner()
                        }
                    }
                }
            }
            101 -> {
                if (data != null && resultCode == Activity.RESULT_OK) {
                    // The landing screen returns a count and, when one was chosen, a LandingModel
                    // that replaces the current one.
                    totalNotificationCount =
                        data.getIntExtra("TOTAL_NOTIFICATION_COUNT", 0)

                    data.getParcelableExtra<LandingModel>("param_landing_model")
                        ?.let { model ->
                        landingModel = model
                        model.paramOne?.let { paramOne ->
                            if (!paramOne.name.isNullOrEmpty()) {
                                binding.landingScreenName.text = paramOne.name
                                binding.landingScreenSelectedView.visibility = View.VISIBLE
                            }

                        } ?: kotlin.run {
                            if(!model.name.isNullOrEmpty()) {
                                binding.landingScreenName.setText(model.name)
                                binding.landingScreenSelectedView.visibility = View.VISIBLE
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Same full scroll as after a banner, used after a local pick is shown.
     */
    private fun scrollToBottomAfterIcon() {
        binding.scrollView.fullScroll(View.FOCUS_DOWN)
    }

    private fun scrollToBottomAfterBanner() {
        binding.scrollView.fullScroll(View.FOCUS_DOWN)
    }

    /**
     * Divides width by height in integer arithmetic, so the fraction is already dropped and
     * toFloat plus roundToInt change nothing. Examples: 1600x800 gives 2, 1000x400 gives 2,
     * 1200x800 gives 1 and 800x1600 gives 0.
     */
    private fun getAspectRatioType(width: Int, height: Int): Int {
        var aspectRatio = width / height
        return aspectRatio.toFloat().roundToInt()
    }

    /**
     * A screen opened from a link goes to the login landing screen on back instead of the previous
     * screen.
     */
    override fun onBackPressed() {

        if (shouldRedirectToLogin) {
            startActivity(Intent(this, LoginLandingActivity::class.java))
            finish()
            shouldRedirectToLogin = false
        } else {
            super.onBackPressed()
        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar up arrow acts as back, including the login redirect.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(R.string.notification_text)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Creates the adapter, scheduleCalendar, SMS-count pipeline and text watcher.
     * fillFormFromNotification and the listeners depend on these, so this runs first in onCreate.
     */
    private fun setupViews() {
        setupToolbar()

        recipientsAdapter = RecipientsAdapter(this, ArrayList(), true, this)
        binding.recipientsRecyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        binding.recipientsRecyclerView.adapter = recipientsAdapter
        scheduleCalendar = Calendar.getInstance()
        binding.notificationDetail.movementMethod = ScrollingMovementMethod()
        searchSubject = PublishSubject.create()
        // debounce waits for 500 ms without new text and then passes only the latest value. For
        // example, quickly typing H then i and pausing gives one getSmsCount call for "Hi". Errors
        // are only printed, and in RxJava an error ends this subscription.
        searchDisposable =
            searchSubject!!.debounce(500L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { response -> presenter.getSmsCount("$response", "TYPE_CUSTOM_NOTIFICATION") },
                    { t: Throwable -> t.printStackTrace() })

        binding.smsInfoIcon.setOnClickListener{ onInfoClick(it) }

        textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { }

            // Blank text resets the counter at once without a request. Any other text goes through
            // the debounced subject.
            override fun afterTextChanged(s: Editable?) {
                if (s.isNullOrBlank()) {
                    binding.smsCountProgress.setProgress(0F)
                    binding.smsCountProgress.setText("0")
                } else {
                    searchSubject?.onNext(s.toString())
                }
            }
        }

    }

    private fun showTimePicker() {
        // The picker opens at the calendar's current hour and minute, and the chosen time goes to
        // onTimeSet.
        TimePickerFragment().apply {
            scheduleCalendar?.let { setTime(it.get(Calendar.HOUR_OF_DAY), it.get(Calendar.MINUTE), false) }
            setOnTimeSetListener { hourOfDay, minute -> onTimeSet(hourOfDay, minute) }
            show(supportFragmentManager, TimePickerFragment.TAG)
        }
    }

    private fun setClickFrom(clickFrom: String) {
        this.clickFrom = clickFrom
    }

    private fun getClickFrom(): String {
        return clickFrom
    }

    /**
     * Option ids match the MyBottomSheetDTO ids built in onIconPick and onTextImagePick: 0 opens
     * the library, 1 the device picker.
     */
    override fun onUploadOptionSelected(item: MyBottomSheetDTO, tag: String) {
        when (item.id) {
            0 -> {
                openLibraryWebView(getClickFrom())
            }
            1 -> {
                openImagePicker(getClickFrom())
            }
        }
    }

    /**
     * Returns the text after the last slash. A string with no slash comes back whole.
     */
    private fun getFileName(attachment: String): String {
        return attachment.substringAfterLast("/")
    }

    /**
     * Hides the keyboard, opens the picker at the saved date and blocks days before now. A picked
     * date leads on to the time picker through onDateSet.
     */
    private fun showDatePicker() {
        clearInputFocus()
        val datePickerFragment = DatePickerFragment()

        scheduleCalendar?.let {
            datePickerFragment.setDate(it.get(Calendar.YEAR), it.get(Calendar.MONTH), it.get(Calendar.DATE))
        }
        datePickerFragment.setMinDate(Calendar.getInstance().timeInMillis)
        datePickerFragment.setOnDateSetListener { year, month, dayOfMonth ->
            onDateSet(
                year,
                month,
                dayOfMonth
            )
        }
        datePickerFragment.show(supportFragmentManager, DatePickerFragment.TAG)
    }

    /**
     * Not allowed in edit mode. The current selections and all-flags go to the recipients screen
     * so it can show them, and the matching flags are cleared here until onActivityResult sets
     * them again.
     */
    private fun openRecipients() {
        if (!isEdit) {
            val recipientsIntent: Intent =
                Intent(this, NotificationRecipientsActivity::class.java)
            recipientsIntent.putExtra("PARAM_ALL_COURSES_SELECTED", allCoursesSelected)
            recipientsIntent.putExtra("PARAM_ALL_BATCHES_SELECTED", allBatchesSelected)
            if (selectedBatches != null) {
                isBatchesSelected = false
                recipientsIntent.putExtra(
                    "PARAM_SELECTED_BATCHES_ARRAY",
                    selectedBatches
                )
            }
            if (selectedCourses != null) {
                isCoursesSelected = false
                recipientsIntent.putExtra(
                    "PARAM_SELECTED_COURSES_ARRAY",
                    selectedCourses
                )
            }
            if (appDownloadsRecipient != null) {
                isAppDownloadsSelected = false
                recipientsIntent.putExtra(
                    "PARAM_APP_DOWNLOADS_OBJECT",
                    appDownloadsRecipient
                )
            }

            if (unselectedBatches != null) {
                recipientsIntent.putExtra(
                    "PARAM_UNSELECTED_BATCHES_ARRAY",
                    unselectedBatches
                )
            }
            if (unselectedCourses != null) {
                recipientsIntent.putExtra(
                    "PARAM_UNSELECTED_COURSES_ARRAY",
                    unselectedCourses
                )
            }
            startActivityForResult(recipientsIntent, 112)
        } else {
            Toast.makeText(
                this@CreateNotificationsActivity,
                getString(R.string.you_cant_edit_this),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Opens a photo-only picker limited to one item, without camera support, with documents sorted
     * by name.
     */
    private fun openFilePicker() {
        FilePickerBuilder.instance
            .setMaxCount(1)
            .setActivityTheme(R.style.FilePickerTheme)
            .enableCameraSupport(false)
            .sortDocumentsBy(SortingTypes.NAME)
            .pickPhoto(this)
    }


    /**
     * The presenter is attached right after injection, before setupViews and the form filling use
     * it.
     */
    private fun injectDependencies() {
        getActivityComponent()?.inject(this)
        presenter.onAttach(this)
    }


    /**
     * Refuses a scheduled time the presenter judges to be in the past. With a remote image it
     * sends through the presenter and waits for onSuccess. Otherwise it hands the photo path, edit
     * id, API tag and built JSON to AttachmentUploadService and closes at once with RESULT_OK.
     * Either way a NotificationSentEvent is posted on the application bus.
     */
    private fun sendNotification(apiTag: String) {
        scheduleCalendar?.run {
            if (binding.scheduleSwitch.isChecked && presenter.isPastTime(this)) {
                showToast(getString(R.string.notification_time_should_after_current_time))
            } else {
                // Inside run, this is the calendar, so activity members are reached through the
                // qualified this@CreateNotificationsActivity.
                if (isImageFromUrl) {
                    submitNotification()
                } else {
                    val attachmentUploadIntent: Intent =
                        Intent(this@CreateNotificationsActivity, AttachmentUploadService::class.java)
                    val attachmentUploadBundle: Bundle? = Bundle()
                    // PARAM_PHOTOS is added only when a name is set, so a notification without an
                    // image reaches the service without it.
                    if (!TextUtils.isEmpty(imageName)) {
                        val attachmentsList: ArrayList<String>? = arrayListOf<String>()
                        attachmentsList?.add(imageName!!)
                        attachmentUploadBundle?.putStringArrayList(
                            "PARAM_PHOTOS",
                            attachmentsList
                        )
                    }
                    if (isEdit) {
                        attachmentUploadBundle!!.putString("PARAM_ID", notificationId)
                    }
                    attachmentUploadBundle?.putString(
                        "PARAM_NOTIF_TITLE",
                        getString(R.string.sending_notification)
                    )
                    attachmentUploadBundle?.putString("PARAM_API_TAG", apiTag)
                    attachmentUploadBundle?.putString(
                        "PARAM_JSON_OBJECT",
                        buildNotificationJson()
                    )
                    attachmentUploadIntent.putExtra("PARAM_BUNDLE", attachmentUploadBundle)
                    startService(attachmentUploadIntent)
                    showMessageRes(R.string.sending_notification_check_notification_for_details)
                    val map = HashMap<String, Any>()
                    map["tutor_id"] = presenter.getDataManager().getTutorId()
                    map["screen_name"] = "notification"
                    Analytics.logEvent(
                        "send_notification_click",
                        map,
                        this@CreateNotificationsActivity
                    )
                    setResult(Activity.RESULT_OK)
                    onBackPressed()
                }
                val app: ValmeraApplication = applicationContext as ValmeraApplication
                app.notificationBus.send(NotificationSentEvent())
            }
        }
    }

    /**
     * Checks in order: a title of at least three characters, then a recipient group or edit mode,
     * then a landing screen. The API tag depends on isEdit. With no group selected outside edit
     * mode nothing is sent and no message is shown here, but onSendClick has already required a
     * chip.
     */
    private fun validateAndSend() {
        if (TextUtils.isEmpty(binding.notificationTitle.text) || binding.notificationTitle.text.toString().length <= 2) {
            showMessage(getString(R.string.enter_title_min_3_char))
        } else {
            if (isAppDownloadsSelected || isBatchesSelected || isCoursesSelected || isEdit) {
                if (TextUtils.isEmpty(binding.landingScreenName.text)) {
                    showMessage(getString(R.string.select_landing_screen))
                } else {
                    if (isEdit) {
                        sendNotification("API_CREATE_EDIT_NEW_NOTIFICATION")
                    } else {
                        sendNotification("API_CREATE_NEW_NOTIFICATION")
                    }
                }
            }
        }
    }

    /**
     * Path for a remote image: the JSON goes straight through the presenter. RESULT_OK is set here
     * only for edits.
     */
    private fun submitNotification() {
        if (isEdit) {
            presenter.editNotification(buildNotificationJson(), notificationId)
            setResult(Activity.RESULT_OK)
        } else {
            presenter.createNotification(buildNotificationJson())
        }
    }

    /**
     * Serialises the form into JSON. Recipient fields are written only when creating. recipients
     * joins the labels with ", ", so labels A and B give "A, B". allCourses and allBatches are
     * left out while -1, and the id arrays hold each RecipientModel value. sendSMS is 1 or 0, and
     * imageUrl and imageName appear only when non-empty.
     */
    private fun buildNotificationJson(): String {
        val notification = JsonObject()
        notification.addProperty("notificationText", binding.notificationDetail.text.toString())
        notification.addProperty("notificationType", binding.notificationTitle.text.toString())
        if (!isEdit) {
            if (recipientLabels != null) {
                notification.addProperty(
                    "recipients",
                    recipientLabels!!.joinToString()
                )
            }
            if (isCoursesSelected) {
                val courseIdArr = JsonArray()
                // isCoursesSelected is only true while selectedCourses is non-empty, which the !!
                // relies on. The same holds for batches below.
                for (course in selectedCourses!!) {
                    courseIdArr.add(course.value)
                }
                notification.add("courseIdArr", courseIdArr)
            }
            if (allCoursesSelected != -1) {
                notification.addProperty(
                    "allCourses",
                    allCoursesSelected
                )
            }
            if (isBatchesSelected) {
                val batchIdArr = JsonArray()
                for (batch in selectedBatches!!) {
                    batchIdArr.add(batch.value)
                }
                notification.add("batchIdArr", batchIdArr)
            }
            if (allBatchesSelected != -1) {
                notification.addProperty(
                    "allBatches",
                    allBatchesSelected
                )
            }

            if (isAppDownloadsSelected) {
                notification.addProperty(
                    "appDownloads",
                    appDownloadsRecipient?.value
                )
            }

            if (unselectedBatches != null) {
                val unselectBatchIdArr = JsonArray()
                for (unselectBatch in unselectedBatches!!) {
                    unselectBatchIdArr.add(unselectBatch.value)
                }
                notification.add("unselectedBatchIdArr", unselectBatchIdArr)
            }

            if (unselectedCourses != null) {
                val unselectCourseIdArr = JsonArray()
                for (unselectCourse in unselectedCourses!!) {
                    unselectCourseIdArr.add(unselectCourse.value)
                }
                notification.add("unselectCourseIdArr", unselectCourseIdArr)
            }
        }
        // The landing model is stored as JSON so fillFormFromNotification can read it back from
        // deeplinkForEdit when editing.
        notification.addProperty("deeplinkForEdit", Gson().toJson(landingModel))
        if (binding.scheduleSwitch.isChecked) {
            if (scheduleCalendar != null) {
                // scheduledAt is converted from the displayed time text rather than read from
                // scheduleCalendar. When the switch is off it is sent as an empty string.
                notification.addProperty(
                    "scheduledAt",
                    DateUtils2.DateTimeFormatter.convertDateFormat(
                        binding.scheduledTime.text.toString(),
                    DateUtils2.DATE_TIME_FORMAT, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                )


            }
        } else {
            notification.addProperty("scheduledAt", "")
        }
        val isChecked = if (binding.smsCheckBox.isChecked) 1 else 0
        notification.addProperty("sendSMS", isChecked)
        if (!TextUtils.isEmpty(imageUrl)) {
            notification.addProperty("imageUrl", imageUrl)
        }
        if (!TextUtils.isEmpty(imageName)) {
            notification.addProperty("imageName", imageName)
        }
        return Gson().toJson(notification, JsonObject::class.java)
    }

    /**
     * Opens LIBRARY_URL as a web view through the deeplink navigator under request 236. Nothing
     * starts if the navigator returns no intent.
     */
    private fun openLibraryWebView(clickFrom: String) {
        val deeplinkModel = DeeplinkModel().apply {
            screen = "UTIL_WEBVIEW"
            paramOne = LIBRARY_URL
        }
        DeeplinkNavigator.buildIntent(this, deeplinkModel)
            ?.let { startActivityForResult(it, 236) }
    }

    /**
     * Opens the picker only when both storage-write and camera permissions are granted. Otherwise
     * it requests them with code 346, and the picker is not opened in this call.
     */
    private fun openImagePicker(clickFrom: String) {
        val props = HashMap<String, Any>()
        props["isEdit"] = isEdit
        props["clickFrom"] = clickFrom

        val writePermission = isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val cameraPermission = isPermissionGranted(Manifest.permission.CAMERA)

        if (writePermission && cameraPermission) {
            props["cameraPermission"] = true
            openFilePicker()
        } else {
            props["cameraPermission"] = false
            val permissions = presenter.getPermissionRequests(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            requestPermissionsLegacy(346, *permissions)
        }
    }


    /**
     * Removes a chip and the selection behind it, except in edit mode. The label text decides the
     * group, ignoring case: Course(s) clears courses, Batch(s) clears batches, and any other label
     * counts as app downloads. Clearing resets the all-flag to -1 and drops the unselected list so
     * the JSON leaves them out.
     */
    override fun onRecipientRemoved(position: Int) {
        recipientLabels?.run {
            // An empty label list leaves the whole method at once, because return inside the
            // inline run exits onRecipientRemoved.
            if(this.size < 1) return

            if (!isEdit) { // Cannot remove recipient in 'Edit' mode
                // Checking if removed item is "Courses" or "Batches" or "App Downloads"
                if (recipientLabels!![position].contains("Course(s)", true)) {
                    isCoursesSelected = false
                    selectedCourses?.clear()
                    allCoursesSelected = -1
                    unselectedCourses = null
                    removeAt(position)
                    recipientsAdapter?.updateItems(this)
                } else if (recipientLabels!![position].contains("Batch(s)", true)) {
                    isBatchesSelected = false
                    selectedBatches?.clear()
                    allBatchesSelected = -1
                    unselectedBatches = null
                    removeAt(position)
                    recipientsAdapter?.updateItems(this)
                } else {
                    isAppDownloadsSelected = false
                    appDownloadsRecipient = null
                    removeAt(position)
                    recipientsAdapter?.updateItems(this)
                }
            }
        }
    }

    private fun setupListeners() = with(binding) {
        addIconLayout.setOnClickListener {
            onIconPick(it)
        }

        addImageLayout.setOnClickListener {
            onTextImagePick(it)
        }

        scheduleDateLayout.setOnClickListener {
            onScheduleDateClick(it)
        }

        // Only a new notification starts with the current time shown. An edit keeps the time
        // loaded from the server.
        if (!isEdit) {
            binding.scheduledTime.text = DateUtils2.DateTimeFormatter.formatDateTime(Calendar.getInstance().time.time)
        }
        scheduleSwitch.setOnCheckedChangeListener { compoundButton: CompoundButton, isChecked: Boolean -> onScheduleToggled(compoundButton, isChecked) }


        landingScreenLayout.setOnClickListener{onLandingClick(it)}

        recipientsLayout.setOnClickListener{onRecipientsClick(it)}
        recipientsButton.setOnClickListener{onRecipientsButtonClick(it)}

        sendButton.setOnClickListener{onSendClick(it)}

        smsCheckBox.setOnCheckedChangeListener { compoundButton, isChecked -> onSmsToggled(compoundButton, isChecked) }
        // The listener is attached before this assignment. If the stored setting changes the box,
        // onSmsToggled runs and adds or removes the text watcher, overriding what the loaded
        // notification chose.
        smsCheckBox.isChecked = ViewUtils.isTrue(presenter.getDataManager().getSmsSetting())
    }

    /**
     * Records icon as the source and shows the library-or-upload sheet. The choice returns through
     * onUploadOptionSelected.
     */
    private fun onIconPick(view: View) {
        setClickFrom("icon")

        val options = arrayListOf(
            MyBottomSheetDTO(getString(R.string.label_select_from_library), R.drawable.ic_image_gray, 0),
            MyBottomSheetDTO(getString(R.string.label_upload_image), R.drawable.ic_upload_gray, 1)
        )


        MyBottomSheetFragment(supportFragmentManager,this@CreateNotificationsActivity, true).run {
            show(supportFragmentManager, "Select Upload Type")
            setOptions(options)
        }

    }

    private fun onScheduleDateClick(view: View) {
        showDatePicker()
    }

    /**
     * Stores the picked date in scheduleCalendar, keeping its time of day, and then asks for the
     * time.
     */
    private fun onDateSet(year: Int, month: Int, day: Int) {
        scheduleCalendar?.run {
            set(Calendar.YEAR, year)
            set(Calendar.MONTH, month)
            set(Calendar.DAY_OF_MONTH, day)
        }
        showTimePicker()
    }

    /**
     * Turning SMS on requests a count for the current text at once and then follows edits through
     * the watcher. Turning it off hides the counter and stops the updates.
     */
    private fun onSmsToggled(button: CompoundButton, isChecked: Boolean) {
        if(isChecked) {
            binding.smsInfoIcon.visibility = View.VISIBLE
            binding.smsCountProgress.visibility = View.VISIBLE
            presenter.getSmsCount(binding.notificationDetail.text.toString(), "TYPE_CUSTOM_NOTIFICATION")
            binding.notificationDetail.addTextChangedListener(textWatcher)
        } else {
            binding.smsInfoIcon.visibility = View.GONE
            binding.smsCountProgress.visibility = View.GONE
            binding.notificationDetail.removeTextChangedListener(textWatcher)
        }
    }

    /**
     * Does nothing until an SMS-count reply with info messages has created the sheet.
     */
    private fun onInfoClick(view: View) {
        infoMessageSheet?.show(supportFragmentManager, null)
    }

    /**
     * Outside edit mode at least one chip must exist. In edit mode recipientLabels stays empty, so
     * the check is skipped.
     */
    private fun onSendClick(view: View) {
        if (!isEdit) {
             if (recipientLabels!!.size > 0) {
                 validateAndSend()
             } else {
                 showMessage(getString(R.string.select_atleast_one_recipient))
             }
         } else {
                 validateAndSend()
         }
    }

    private fun onRecipientsButtonClick(view: View) {
        openRecipients()
    }

    private fun onRecipientsClick(view: View) {
        openRecipients()
    }

    /**
     * Turning scheduling on for a new notification resets the calendar to now and shows that time;
     * when editing, the loaded time is kept. Turning it off only hides the row, and
     * buildNotificationJson then sends an empty scheduledAt.
     */
    private fun onScheduleToggled(
        compoundButton: CompoundButton?,
        isChecked: Boolean
    ) {

        val props = HashMap<String, Any>()
        props["isEdit"] = isEdit
        props["isChecked"] = isChecked

        if (isChecked) {
            binding.sendButton.text = getString(R.string.schedule)
            binding.scheduleLayout.visibility = View.VISIBLE
            if (!isEdit) {
                scheduleCalendar = Calendar.getInstance()
                scheduleCalendar!!.time?.time?.let { binding.scheduledTime.text = DateUtils2.DateTimeFormatter.formatDateTime(it) }
            }
        } else {
            binding.sendButton.text = getString(R.string.send)
            binding.scheduleLayout.visibility = View.GONE
        }
    }

    /**
     * Passes the current landing model so the landing screen can show it. The choice returns under
     * request 101.
     */
    private fun onLandingClick(view: View) {
        val props = HashMap<String, Any>()
        props["isEdit"] = isEdit
        val landingIntent: Intent =
            Intent(this@CreateNotificationsActivity, LandingActivity::class.java)

        val model = landingModel
        if (model != null) {
            props["selectedScreen"] = model.name.toString()
            landingIntent.putExtra("param_landing_model", model)
        } else {
            props["selectedScreen"] = "None"
        }
        startActivityForResult(landingIntent, 101)
    }

    private fun clearInputFocus() {
        binding.notificationDetail.clearFocus()
        binding.notificationTitle.clearFocus()
        this.hideKeyboard()
    }

    /**
     * Clears a locally picked image. imageUrl and isImageFromUrl were already reset when it was
     * picked.
     */
    private fun onClearIconClick(view: View) {
        binding.iconView.visibility = View.GONE
        binding.bannerView.visibility = View.GONE
        binding.attachmentLayout.root.visibility = View.GONE
        this.imageName = ""
    }

    private fun onTextImagePick(view: View) {
        setClickFrom("text")

        val options = arrayListOf(
            MyBottomSheetDTO(getString(R.string.label_select_from_library), R.drawable.ic_image_gray, 0),
            MyBottomSheetDTO(getString(R.string.label_upload_image), R.drawable.ic_upload_gray, 1)
        )

        MyBottomSheetFragment(supportFragmentManager, this@CreateNotificationsActivity, true).run {
            show(supportFragmentManager, "Select Upload Type")
            setOptions(options)
        }
    }

    /**
     * Applies the picked time to the calendar and refreshes the shown text, which
     * buildNotificationJson later converts into scheduledAt.
     */
    private fun onTimeSet(hourOfDay: Int, minute: Int) {
        scheduleCalendar?.apply {
            set(Calendar.HOUR_OF_DAY, hourOfDay)
            set(Calendar.MINUTE, minute)
            time?.time?.let { binding.scheduledTime.text = DateUtils2.DateTimeFormatter.formatDateTime(it) }
        }

    }

    /**
     * Clears a library image and its remote flag, so a later local pick goes through the upload
     * service.
     */
    private fun onClearBannerClick(view: View) {
        binding.attachmentLayout.root.visibility = View.GONE
        binding.bannerView.visibility = View.GONE
        this.imageName = ""
        imageUrl = ""
        isImageFromUrl = false

    }
    /**
     * Clears a banner that came from a link or extra, resetting the same three image fields as a
     * library image.
     */
    private fun onClearImageClick(view: View) {
        binding.attachmentLayout.root.visibility = View.GONE
        binding.bannerView.visibility = View.GONE
        this.imageName = ""
        imageUrl = ""
        isImageFromUrl = false

    }
}

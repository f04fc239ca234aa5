/*
 * A screen for reviewing one student's homework submission: it loads the submission detail through
 * the injected presenter, shows the answers, the submission date and the current status, and lets
 * the user pick a new status, edit remarks and attach images, documents and voice memos. Images go
 * through a picker and then a doodle editor before joining the list. Documents and recordings are
 * added directly. The three attachment lists are the same instances the adapters display, so every
 * change is followed by a notify call. On submit, files that have a local path but no URL are
 * uploaded through AttachmentUploadDialog first, and then a JSON payload goes to the presenter.
 * The canSubmit and attachmentsChanged flags decide whether the submit button does anything.
 */
package co.valmera.app.ui.tutor.batchdetails.homework.studenthw

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.Log
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.R
import co.valmera.app.data.model.homework.AssignmentStudentDetail
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.batchdetails.homework.detail.AttachmentAdapter
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.xprep.library.doodling.DoodleActivity
import com.xprep.library.doodling.models.SelectedFile
import utils.ViewUtils
import api.ApiService
import databinding.ActivityStudentHwBinding
import dialogs.ConfirmDialog
import droidninja.filepicker.FilePickerBuilder
import droidninja.filepicker.models.sort.SortingTypes
import java.io.File
import java.util.Locale
import javax.inject.Inject
import kotlin.math.max
import mvp.StudentHwPresenter
import mvp.StudentHwView
import upload.AttachmentUploadDialog
import constants.AppConstants
import utils.AudioStorage
import utils.DateUtils
import utils.FileUtils
import utils.FileUtils2
import utils.ImageLoader
import utils.PermissionUseCase

/**
 * The suppression covers the deprecated platform calls used below, such as startActivityForResult,
 * onActivityResult, onBackPressed and windowManager.defaultDisplay.
 */
@Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
class StudentHwActivity : BaseActivity(), StudentHwView, AttachmentAdapter.OnAttachmentRemovedListener {

    companion object {
        const val MAX_VISIBLE_ITEMS = 8
    }

    /**
     * Assigned in onCreate before any view access; every listener and view callback below reads
     * through it.
     */
    lateinit var binding: ActivityStudentHwBinding

    /**
     * Injected in setupPresenter by activityComponent.inject, so it stays uninitialised if
     * onCreate finishes early because an extra is missing.
     */
    @Inject
    lateinit var presenter: StudentHwPresenter<StudentHwView>

    /**
     * Handed to AttachmentUploadDialog, which uses it for the uploads themselves; the presenter is
     * used for loading and submitting.
     */
    @Inject
    lateinit var dataManager: ApiService

    /**
     * Holds the student's answers; it is given both homework ids so it can work with the
     * individual answers, and it collapses or expands on the view more / view less links.
     */
    var answersAdapter: AttachmentAdapter? = null

    /**
     * Both ids come from the launching intent and are passed to every loadDetail, retryLoadDetail
     * and submitStudentHw call.
     */
    var studentHwId: Int = 0
    var hwId: Int = 0

    /**
     * One adapter per attachment kind, each built over the matching list below;
     * showAssignmentDetail and updateAttachmentInList dereference them with !!, so they must exist
     * before the detail arrives.
     */
    private var imageAdapter: RemarkAttachmentAdapter? = null
    private var docAdapter: RemarkAttachmentAdapter? = null
    private var audioAdapter: RemarkAttachmentAdapter? = null

    /**
     * Built once in setupAttachDialog and reused; btnAttach shows it only while the total
     * attachment count is under maxAttachments.
     */
    var attachDialog: BottomSheetDialog? = null
    /**
     * Gate checked by the submit click listener: the button can be visibly enabled while this is
     * false, in which case taps do nothing.
     */
    var canSubmit: Boolean = false
    /**
     * Set by enableSubmit and never cleared, so after the first add or remove updateSubmitButton
     * always counts attachments as changed.
     */
    private var attachmentsChanged = false
    var statusDialog: BottomSheetDialog? = null

    /**
     * Wall-clock start, used by stopRecording to reject recordings of one second or less.
     */
    private var recordingStartTime: Long = 0

    /**
     * Created fresh for each recording in startRecording and released and nulled in stopRecording.
     */
    private var mediaRecorder: MediaRecorder? = null
    /**
     * Set only after prepare() and start() succeed, so a failed start never triggers stopRecording
     * on ACTION_UP.
     */
    private var isRecording = false
    /**
     * Found in the recording dialog each time it is shown; it is played on start and cancelled on
     * stop.
     */
    private var recordingAnimation: LottieAnimationView? = null

    /**
     * Attachment for the file being recorded, carrying only a local path; stopRecording moves it
     * into audioAttachments unless the recording was too short.
     */
    private var pendingAudio: Attachment? = null

    /**
     * Upper bound on images plus documents plus audio together, checked before opening the attach
     * sheet, the pickers and the recorder.
     */
    var maxAttachments = 20
    /**
     * Lower-cased status from the last loaded detail; updateSubmitButton compares selectedStatus
     * against it case-insensitively.
     */
    var serverStatus: String = ""
    /**
     * Remarks as loaded from the server; remarksText differing from it counts as a change.
     */
    var tutorRemarks: String = ""
    /**
     * Starts as the server status and is then overwritten by the three status buttons; it is also
     * sent as "status" in the payload.
     */
    var selectedStatus: String = ""
    /**
     * Mirrors the remarks field through its TextWatcher; used only for change detection, since the
     * payload reads the field itself.
     */
    var remarksText: String = ""
    /**
     * Server attachments have a URL, and items added here have only a localPath until they are
     * uploaded; getLocalPathsToUpload tells the two apart by a blank URL.
     */
    var imageAttachments = ArrayList<Attachment>()
    var docAttachments = ArrayList<Attachment>()
    var audioAttachments = ArrayList<Attachment>()
    /**
     * Stays -1 only until onCreate reads the extra; it is passed as a string to the presenter and
     * to the answers adapter.
     */
    var batchId: Int = -1
    /**
     * Separate from the list sizes: it is seeded from the adapters after load and then adjusted by
     * removals and recordings, and both picker builders subtract it from maxAttachments; for
     * example 20 minus 5 leaves 15 picks.
     */
    var attachmentCount: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityStudentHwBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // All three ids are required; without any of them the screen closes before injection and
        // setup, which is why onDestroy guards presenter with isInitialized.
        if (!intent.hasExtra("PARAM_STUDENT_HW_ID") || !intent.hasExtra("PARAM_HW_ID") || !intent.hasExtra("PARAM_BATCH_ID")) {
            finish()
            showToast(R.string.error_loading_homework_try_again)
            return
        }

        studentHwId = intent.getIntExtra("PARAM_STUDENT_HW_ID", 0)
        hwId = intent.getIntExtra("PARAM_HW_ID", 0)
        batchId = intent.getIntExtra("PARAM_BATCH_ID", 0)

        // Injection has to happen first, because setupScreen uses presenter straight away.
        setupPresenter()
        setupScreen()
    }

    override fun onDestroy() {
        if (::presenter.isInitialized) presenter.detachView()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setupScreen() {
        setupToolbar()
        // The batch id is given to the presenter before loading so the later calls can use it.
        presenter.setBatchId(batchId.toString())
        answersAdapter = AttachmentAdapter(this, ArrayList(), batchId.toString(), this).apply {
            setHomeworkIds(hwId.toString(), studentHwId.toString())
        }
        binding.rvAnswers.apply {
            layoutManager = LinearLayoutManager(this@StudentHwActivity)
            adapter = answersAdapter
        }
        // Turning off nested scrolling on the remarks field and the lists lets the outer scroll
        // container handle all scrolling, so the lists lay out at full height inside it.
        ViewCompat.setNestedScrollingEnabled(binding.etRemarks, false)
        ViewCompat.setNestedScrollingEnabled(binding.rvAnswers, false)
        ViewCompat.setNestedScrollingEnabled(binding.rvImages, false)
        ViewCompat.setNestedScrollingEnabled(binding.rvDocs, false)
        ViewCompat.setNestedScrollingEnabled(binding.rvAudio, false)
        // The sheets and the attachment adapters are built before loadDetail so the adapters exist
        // when showAssignmentDetail fills the lists and reads their item counts.
        setupAttachDialog()
        setupStatusDialog()
        setupAttachmentLists()
        presenter.loadDetail(hwId, studentHwId)

        // The two links swap visibility, and the adapter switches between its collapsed and full
        // lists.
        binding.tvAnswersViewMore.setOnClickListener {
            binding.tvAnswersViewMore.visibility = View.GONE
            binding.tvAnswersViewLess.visibility = View.VISIBLE
            answersAdapter?.setExpanded(true)
        }

        binding.tvAnswersViewLess.setOnClickListener {
            binding.tvAnswersViewMore.visibility = View.VISIBLE
            binding.tvAnswersViewLess.visibility = View.GONE
            answersAdapter?.setExpanded(false)
        }

        // Each status button highlights itself, resets the other two to the grey outline, and then
        // recomputes whether submitting is allowed.
        binding.btnSubmittedStatus.setOnClickListener {
            selectedStatus = "submitted"
            ImageLoader.setTextColor(binding.btnSubmittedStatus, "#FFFFFF", "#FFFFFF")
            ImageLoader.setTextColor(binding.btnApproved, "#000000", "#000000")
            ImageLoader.setTextColor(binding.btnRejected, "#000000", "#000000")
            binding.btnSubmittedStatus.setBackgroundResource(R.drawable.shape_rectangle_filled_blue_r6)
            binding.btnApproved.setBackgroundResource(R.drawable.shape_rectangle_filled_white_outline_gray_r6)
            binding.btnRejected.setBackgroundResource(R.drawable.shape_rectangle_filled_white_outline_gray_r6)
            updateSubmitButton()
        }

        binding.btnApproved.setOnClickListener {
            selectedStatus = "approved"
            ImageLoader.setTextColor(binding.btnApproved, "#FFFFFF", "#FFFFFF")
            ImageLoader.setTextColor(binding.btnSubmittedStatus, "#000000", "#000000")
            ImageLoader.setTextColor(binding.btnRejected, "#000000", "#000000")
            binding.btnApproved.setBackgroundResource(R.drawable.shape_rectangle_filled_green_r6)
            binding.btnSubmittedStatus.setBackgroundResource(R.drawable.shape_rectangle_filled_white_outline_gray_r6)
            binding.btnRejected.setBackgroundResource(R.drawable.shape_rectangle_filled_white_outline_gray_r6)
            updateSubmitButton()
        }

        binding.btnRejected.setOnClickListener {
            selectedStatus = "rejected"
            ImageLoader.setTextColor(binding.btnRejected, "#FFFFFF", "#FFFFFF")
            ImageLoader.setTextColor(binding.btnApproved, "#000000", "#000000")
            ImageLoader.setTextColor(binding.btnSubmittedStatus, "#000000", "#000000")
            binding.btnRejected.setBackgroundResource(R.drawable.shape_rectangle_filled_red_r6)
            binding.btnApproved.setBackgroundResource(R.drawable.shape_rectangle_filled_white_outline_gray_r6)
            binding.btnSubmittedStatus.setBackgroundResource(R.drawable.shape_rectangle_filled_white_outline_gray_r6)
            updateSubmitButton()
        }

        // Every edit, including the programmatic setText in showAssignmentDetail, updates
        // remarksText and re-evaluates the submit button.
        binding.etRemarks.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                remarksText = s.toString()
                updateSubmitButton()
            }
        })

        // Tapping the row toggles the checkbox only while it is enabled; updateSubmitButton
        // disables it when nothing has changed.
        binding.llNotify.setOnClickListener {
            if (binding.cbNotify.isEnabled) binding.cbNotify.isChecked = !binding.cbNotify.isChecked
        }

        // The rejected status asks for confirmation first; other statuses submit immediately, and
        // both paths end in submitAssignment.
        binding.btnSubmit.setOnClickListener {
            if (canSubmit == false) return@setOnClickListener
            if (selectedStatus.equals("rejected", ignoreCase = true)) {
                showRejectDialog()
            } else {
                submitAssignment()
            }
        }

        binding.btnAttach.setOnClickListener {
            clearRemarksFocus()
            // The limit counts all three lists; for example 12 images, 5 documents and 3
            // recordings reach 20 and block the sheet.
            if (imageAttachments.size + docAttachments.size + audioAttachments.size >= maxAttachments) {
                showToast(R.string.cant_add_more_than_20_file)
            } else {
                attachDialog?.show()
            }
        }

        // The remind button reloads the detail through the presenter's retry call with the same
        // ids.
        binding.btnRemind.setOnClickListener { presenter.retryLoadDetail(hwId, studentHwId) }
        binding.ivStatusInfo.setOnClickListener { statusDialog?.show() }
    }

    /**
     * Hides the keyboard before the bottom sheet opens so the sheet is not covered.
     */
    private fun clearRemarksFocus() {
        binding.etRemarks.clearFocus()
        hideKeyboard()
    }

    /**
     * Fills the screen from the loaded detail; a null detail still reveals llContent but leaves
     * every field as it was.
     */
    override fun showAssignmentDetail(detail: AssignmentStudentDetail?) {
        binding.llContent.visibility = View.VISIBLE
        detail?.let { itData ->
            ImageLoader.load(binding.ivStudent, itData.imageUrl, itData.studentName)
            binding.tvStudentName.text = itData.studentName
            // A null answers list leaves the view more / view less links untouched; an empty list
            // hides both.
            itData.answers?.let { answers ->
                if (answers.isNotEmpty()) {
                    binding.tvAnswersCount.text = getString(R.string.answers_counts, answers.size)
                    answersAdapter?.updateAnswers(answers)
                    // With fewer than three answers there is nothing to expand, so both links are
                    // hidden; for example two answers hide them.
                    if (answers.size < 3) {
                        binding.tvAnswersViewMore.visibility = View.GONE
                        binding.tvAnswersViewLess.visibility = View.GONE
                    }
                } else {
                    binding.tvAnswersViewMore.visibility = View.GONE
                    binding.tvAnswersViewLess.visibility = View.GONE
                }
            }
            // The text is shown only when both timestamps are present: if the due date is earlier
            // than the submission time, say 1000 against 1500, the date is prefixed as late and
            // coloured red, otherwise it is shown plainly.
            itData.submittedOn?.toLong()?.let { dateTime ->
                itData.submissionDate?.let { submissionDate ->
                    if (submissionDate.toLong() < dateTime) {
                        binding.tvSubmittedOn.text = getString(R.string.date_late_submission, DateUtils.formatDate(dateTime))
                        ImageLoader.setTextColor(binding.tvSubmittedOn, "#FF4058", "#FF4058")
                    } else {
                        binding.tvSubmittedOn.text = DateUtils.formatDate(dateTime)
                        ImageLoader.setTextColor(binding.tvSubmittedOn, "#DE000000", "#DE000000")
                    }
                }
            }
            // tutorRemarks must be set before setText, because setText fires the TextWatcher,
            // which compares remarksText with tutorRemarks; in this order they match and no
            // remarks change is seen.
            tutorRemarks = itData.tutorRemarks ?: ""
            binding.etRemarks.setText(tutorRemarks)
            binding.etRemarks.setSelection(binding.etRemarks.text.toString().length)
            // Lower-casing with the default locale lets the when below match the fixed lower-case
            // keys.
            serverStatus = itData.status?.lowercase(Locale.getDefault()) ?: ""
            // statusColor must be a string Color.parseColor accepts, such as "#RRGGBB", or the
            // call throws IllegalArgumentException.
            ImageLoader.tintBackground(binding.tvStatus.background, Color.parseColor(itData.statusColor))
            binding.tvStatus.text = itData.statusValueToShow
            // Starting the selection at the server value means statusChanged stays false until a
            // status button is tapped.
            selectedStatus = serverStatus

            // Only these five values change visibility; any other status keeps the layout's
            // previous visibility state.
            when (selectedStatus) {
                "pending" -> {
                    binding.llStatus.visibility = View.GONE
                    binding.llRemarks.visibility = View.GONE
                    binding.tvNotSubmitted.visibility = View.VISIBLE
                    binding.btnRemind.visibility = View.VISIBLE
                    binding.llAnswers.visibility = View.GONE
                    binding.llSubmittedOn.visibility = View.GONE
                    // When the flag is 1, a pending submission still shows its date and answers,
                    // but hides the answer count and the not-submitted label.
                    if (itData.showOnPendingState == 1) {
                        binding.llSubmittedOn.visibility = View.VISIBLE
                        binding.llAnswers.visibility = View.VISIBLE
                        binding.tvAnswersCount.visibility = View.GONE
                        binding.tvNotSubmitted.visibility = View.GONE
                    }
                }

                "approved" -> {
                    binding.llAnswers.visibility = View.VISIBLE
                    binding.llStatus.visibility = View.VISIBLE
                    binding.llRemarks.visibility = View.VISIBLE
                    binding.llSubmittedOn.visibility = View.VISIBLE
                    binding.tvNotSubmitted.visibility = View.GONE
                    binding.btnRemind.visibility = View.GONE
                    binding.btnApproved.apply {
                        setBackgroundResource(R.drawable.shape_rectangle_filled_green_r6)
                        ImageLoader.setTextColor(this, "#FFFFFF", "#FFFFFF")
                        text = itData.statusValueToShow
                    }
                }

                "rejected" -> {
                    binding.llAnswers.visibility = View.VISIBLE
                    binding.llStatus.visibility = View.VISIBLE
                    binding.llRemarks.visibility = View.VISIBLE
                    binding.llSubmittedOn.visibility = View.VISIBLE
                    binding.tvNotSubmitted.visibility = View.GONE
                    binding.btnRemind.visibility = View.GONE
                    binding.btnRejected.apply {
                        setBackgroundResource(R.drawable.shape_rectangle_filled_red_r6)
                        ImageLoader.setTextColor(this, "#FFFFFF", "#FFFFFF")
                        text = itData.statusValueToShow
                    }
                }

                "submitted" -> {
                    binding.llAnswers.visibility = View.VISIBLE
                    binding.llStatus.visibility = View.VISIBLE
                    binding.llRemarks.visibility = View.VISIBLE
                    binding.llSubmittedOn.visibility = View.VISIBLE
                    binding.tvNotSubmitted.visibility = View.GONE
                    binding.btnRemind.visibility = View.GONE
                    binding.btnSubmittedStatus.apply {
                        setBackgroundResource(R.drawable.shape_rectangle_filled_blue_r6)
                        ImageLoader.setTextColor(this, "#FFFFFF", "#FFFFFF")
                        text = itData.statusValueToShow
                    }
                }

                "not submitted" -> {
                    binding.llAnswers.visibility = View.GONE
                    binding.llStatus.visibility = View.GONE
                    binding.llRemarks.visibility = View.GONE
                    binding.llSubmittedOn.visibility = View.GONE
                    binding.tvNotSubmitted.visibility = View.VISIBLE
                    binding.btnRemind.visibility = View.GONE
                }
            }
            // Server remark attachments are appended, not replaced, and sorted by the type of
            // their resolved path.
            itData.remarksAttachments?.let { remarksAttachments ->
                remarksAttachments.forEach {
                    // Anything that is neither an image nor a document ends up in the audio list.
                    val singleAttachmentPath = presenter.resolveStoragePath(it.url)
                    when {
                        FileUtils2.isImage(singleAttachmentPath) -> {
                            imageAttachments.add(it)
                        }

                        FileUtils2.isDocument(singleAttachmentPath) -> {
                            docAttachments.add(it)
                        }

                        else -> {
                            audioAttachments.add(it)
                        }
                    }
                }
                imageAdapter?.notifyDataSetChanged()
                docAdapter?.notifyDataSetChanged()
                audioAdapter?.notifyDataSetChanged()
                // attachmentCount is reset to the combined adapter counts, so it includes any
                // items the lists held before this load.
                attachmentCount = imageAdapter!!.itemCount + docAdapter!!.itemCount + audioAdapter!!.itemCount
            }
        }
    }

    /**
     * Dismissing with the positive button finishes the screen with RESULT_OK; the negative
     * callback does nothing.
     */
    private fun showStatusSavedDialog() {
        ConfirmDialog(
            this,
            1,
            R.drawable.ic_blue_circle_tick,
            getString(R.string.assignment_status_saved),
            getString(R.string.status_of_student_assignment_saved),
            getString(R.string.dismiss),
            object : ConfirmDialog.ConfirmDialogListener {
                override fun onPositiveClick(any: Int) {
                    finishWithResult()
                }

                override fun onNegativeClick(any: Int) {}
            },
            false,
            "",
            false
        ).show()
    }

    /**
     * Both branches show the same saved dialog, so the outcome does not depend on the selected
     * status.
     */
    override fun onStatusUpdated() {
        if (selectedStatus.equals("rejected", ignoreCase = true)) {
            showStatusSavedDialog()
        } else {
            showStatusSavedDialog()
        }
    }

    /**
     * Closes the screen with RESULT_OK once the presenter reports the submission went through.
     */
    override fun onSubmitSuccess() {
        finishWithResult()
    }

    /**
     * The toolbar's up arrow is handled in onOptionsItemSelected through android.R.id.home and
     * behaves like back.
     */
    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.title = getString(R.string.assignment)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Injects the fields and registers this activity as the presenter's view; onDestroy detaches
     * it.
     */
    private fun setupPresenter() {
        activityComponent.inject(this)
        presenter.attachView(this)
    }

    /**
     * Builds the status legend sheet once; the info icon only shows it.
     */
    private fun setupStatusDialog() {
        statusDialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.layout_bottom_sheet_student_hw, null)
        view.run {
            val cancelTxt = findViewById<Button>(R.id.tv_cancel)!!
            val picClick = findViewById<ImageView>(R.id.iv_close)!!
            val submitted = findViewById<TextView>(R.id.tv_submitted)!!
            val approved = findViewById<TextView>(R.id.tv_approved)!!
            val rejected = findViewById<TextView>(R.id.tv_rejected)!!

            ImageLoader.tintBackground(submitted.background, Color.parseColor("#B6F0FF"))
            ImageLoader.tintBackground(approved.background, Color.parseColor("#B4F0BD"))
            ImageLoader.tintBackground(rejected.background, Color.parseColor("#FFC2C2"))

            cancelTxt.setOnClickListener { statusDialog?.dismiss() }
            picClick.setOnClickListener { statusDialog?.dismiss() }
        }
        statusDialog?.setContentView(view)
        // Peek height is set to the full display height in pixels, so the sheet opens fully
        // expanded, not partly peeking.
        statusDialog?.behavior?.let {
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            val deviceHeight = displayMetrics.heightPixels
            val maxbottomSheet = deviceHeight
            it.setPeekHeight(maxbottomSheet, false)
        }
    }

    /**
     * Each adapter wraps the same ArrayList instance the activity mutates, so changes only become
     * visible after notifyDataSetChanged.
     */
    private fun setupAttachmentLists() {
        binding.rvImages.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@StudentHwActivity)
            imageAdapter = RemarkAttachmentAdapter(this@StudentHwActivity, imageAttachments, presenter, false, true)
            adapter = imageAdapter
            imageAdapter?.setOnRemoveListener { item ->
                if (item != null && item.id != -1) {
                    // Only items with a real id lower attachmentCount, since id -1 marks an
                    // attachment that never reached the server.
                    attachmentCount--
                }
                enableSubmit()
                imageAttachments.remove(item)
                imageAdapter?.notifyDataSetChanged()
            }
        }
        binding.rvDocs.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@StudentHwActivity)
            docAdapter = RemarkAttachmentAdapter(this@StudentHwActivity, docAttachments, presenter, false, true)
            adapter = docAdapter
            docAdapter?.setOnRemoveListener { item ->
                if (item != null && item.id != -1) {
                    attachmentCount--
                }
                enableSubmit()
                docAttachments.remove(item)
                docAdapter?.notifyDataSetChanged()
            }
        }
        binding.rvAudio.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@StudentHwActivity)
            audioAdapter = RemarkAttachmentAdapter(this@StudentHwActivity, audioAttachments, presenter, false, true)
            adapter = audioAdapter
            // Unlike the image and document listeners, this one lowers attachmentCount for every
            // removed recording, whatever its id.
            audioAdapter?.setOnRemoveListener { item ->
                attachmentCount--
                enableSubmit()
                audioAttachments.remove(item)
                audioAdapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Every option dismisses the sheet before asking for permission, so the permission prompt or
     * picker is not shown over it.
     */
    private fun setupAttachDialog() {
        attachDialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.layout_bottom_sheet_attach_new, null)
        view.run {
            val voiceMemo = findViewById<LinearLayout>(R.id.ll_voice_memo)!!
            val doc = findViewById<LinearLayout>(R.id.ll_doc)!!
            val img = findViewById<LinearLayout>(R.id.ll_image)!!
            val cancelTxt = findViewById<Button>(R.id.tv_cancel)!!
            val picClick = findViewById<ImageView>(R.id.iv_close)!!

            // The voice memo row gets its click listener and becomes visible only when the
            // presenter reports YES; otherwise it keeps the layout's visibility.
            if (presenter.getVoiceMemoOption() == AppConstants.YesNo.YES.getValue()) {
                voiceMemo.visibility = View.VISIBLE
                voiceMemo.setOnClickListener {
                    attachDialog?.dismiss()
                    requestVoiceMemo()
                }
            }
            doc.setOnClickListener {
                attachDialog?.dismiss()
                requestDocPermission()
            }
            img.setOnClickListener {
                attachDialog?.dismiss()
                requestImagePermission()
            }
            picClick.setOnClickListener { attachDialog?.dismiss() }
            cancelTxt.setOnClickListener { attachDialog?.dismiss() }
        }

        attachDialog?.setContentView(view)
    }

    /**
     * Adding or removing an attachment makes the form submittable; attachmentsChanged keeps
     * updateSubmitButton from turning it back off.
     */
    private fun enableSubmit() {
        attachmentsChanged = true
        if (canSubmit == false) {
            binding.btnSubmit.isEnabled = true
            binding.cbNotify.isEnabled = true
            canSubmit = true
            binding.btnSubmit.background = ContextCompat.getDrawable(this, R.drawable.bg_button_click_color_primary)
        }
    }

    /**
     * Recomputes submittability from the status and remarks compared to the server values, and
     * from any attachment change. If something changed but the selected status is "pending",
     * neither branch runs, and the button keeps its previous state.
     */
    private fun updateSubmitButton() {
        // Status is compared without regard to case, and remarks are compared exactly.
        val statusChanged = !selectedStatus.equals(serverStatus, ignoreCase = true)
        val remarksChanged = tutorRemarks != remarksText
        // Nothing changed since loading: grey out the submit button
        if (!statusChanged && !remarksChanged && !attachmentsChanged) {
            // The button stays technically enabled but looks grey; the click listener returns
            // early because canSubmit is false, and notify is forced on and locked.
            canSubmit = false
            binding.btnSubmit.isEnabled = true
            binding.btnSubmit.background = ContextCompat.getDrawable(this, R.drawable.bg_rounded_grey)
            binding.cbNotify.isEnabled = false
            binding.cbNotify.isChecked = true
        } else if (!selectedStatus.equals("pending", ignoreCase = true)) {
            // Reached when something changed and the status is not pending.
            canSubmit = true
            binding.btnSubmit.isEnabled = true
            binding.cbNotify.isEnabled = true
            binding.btnSubmit.background = ContextCompat.getDrawable(this, R.drawable.bg_button_click_color_primary)
        }
    }

    /**
     * With nothing waiting to upload, the payload goes straight to the presenter; otherwise every
     * pending file must pass the size check before the upload dialog opens.
     */
    private fun submitAssignment() {
        // Paths come from attachments whose URL is still blank, in the order images, audio,
        // documents.
        val attachments = getPendingUploadPaths()
        if (attachments.size > 0) {
            if (!areFilesValid(attachments)) {
                showToast(R.string.file_should_be_1kb_40mb)
            } else {
                // Captured before uploading so that a failure count equal to the number of files
                // can be reported as a total failure.
                val totalSize = attachments.size

                AttachmentUploadDialog(
                    this@StudentHwActivity,
                    attachments,
                    dataManager,
                    object : AttachmentUploadDialog.AttachmentUploadCallback {
                        // Each returned attachment is merged back into its list; submission goes
                        // ahead only if none came back marked as failed.
                        override fun onUploaded(atts: ArrayList<Attachment>) {
                            val failedCount = updateUploadedAttachments(atts)

                            if (failedCount > 0) {
                                // For example, 3 failures out of 3 files gives the all-failed
                                // message, and 1 out of 3 gives the counted message.
                                val isAllFailed = failedCount == totalSize
                                showUploadFailedDialog(failedCount, isAllFailed)
                            } else {
                                presenter.submitStudentHw(hwId, studentHwId, buildSubmitPayload())
                            }
                        }

                        override fun onCancelled() {
                            showToast(R.string.attachment_upload_cancelled)
                        }

                    }).show()
            }
        } else {
            presenter.submitStudentHw(hwId, studentHwId, buildSubmitPayload())
        }
    }

    /**
     * The message either states that all files failed or puts the count before a fixed string,
     * such as "2 " followed by that text; the positive button retries.
     */
    private fun showUploadFailedDialog(failedCount: Int, isAllFailed: Boolean) {
        val msg = if (isAllFailed) {
            getString(R.string.selected_files_failed_to_upload)
        } else {
            "$failedCount ${getString(R.string.x_files_failed_to_upload)}"
        }

        ConfirmDialog(
            this,
            3,
            R.drawable.ic_error,
            getString(R.string.failed_to_upload),
            msg,
            getString(R.string.try_again_caps),
            object : ConfirmDialog.ConfirmDialogListener {
                // The retry gathers pending paths afresh from the lists instead of reusing the
                // earlier path list.
                override fun onPositiveClick(any: Int) {
                    uploadAndSubmit()
                }

                override fun onNegativeClick(any: Int) {
                }
            },
            true,
            getString(R.string.dismiss),
            true
        ).show()
    }

    /**
     * Retry path: it skips the file size check, and a further failure always reports a partial
     * failure with the new count.
     */
    private fun uploadAndSubmit() {
        val attachments = getPendingUploadPaths()
        if (attachments.size > 0) {
            AttachmentUploadDialog(
                this@StudentHwActivity,
                attachments,
                dataManager,
                object : AttachmentUploadDialog.AttachmentUploadCallback {
                    override fun onUploaded(atts: ArrayList<Attachment>) {
                        val failedCount = updateUploadedAttachments(atts)
                        if (failedCount > 0) {
                            showUploadFailedDialog(failedCount, false)
                        } else {
                            presenter.submitStudentHw(hwId, studentHwId, buildSubmitPayload())
                        }
                    }

                    override fun onCancelled() {
                        showToast(R.string.attachment_upload_cancelled)
                    }

                }).show()
        } else {
            presenter.submitStudentHw(hwId, studentHwId, buildSubmitPayload())
        }
    }

    /**
     * The confirmation warns that a rejected assignment can't be resubmitted; only the positive
     * button goes on to submit.
     */
    private fun showRejectDialog() {
        ConfirmDialog(
            this,
            1,
            R.drawable.ic_close_cross_red_circle,
            getString(R.string.reject_submission),
            getString(R.string.rejected_assignment_cant_be_resubmitted),
            getString(R.string.yes_reject),
            object : ConfirmDialog.ConfirmDialogListener {
                // Confirming goes through the normal upload-then-submit flow.
                override fun onPositiveClick(any: Int) {
                    submitAssignment()
                }

                override fun onNegativeClick(any: Int) {
                }
            },
            true,
            getString(R.string.cancel_caps),
            false
        ).show()
    }

    // 233: photo picker, 234: document picker, 12345: doodle editor
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The three request codes are handled independently; other codes are left to the
        // superclass alone.
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 233) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Only URIs whose resolved path is an image are kept from the photo picker result.
                val uriList = data.getParcelableArrayListExtra<Uri>("SELECTED_PHOTOS")
                if (!uriList.isNullOrEmpty()) {
                    // A set de-duplicates the picker's URIs before they are compared with existing
                    // attachments.
                    val selectedUris = hashSetOf<Uri>()
                    uriList?.forEach { path ->
                        val fullPath = FileUtils2.resolveUriPath(this@StudentHwActivity, path.toString())
                        if (FileUtils2.isImage(presenter.resolveStoragePath(fullPath))) {
                            selectedUris.add(path)
                        }
                    }
                    // Images already attached as local files are removed from the selection so
                    // only newly chosen ones reach the doodle editor; nothing is removed from
                    // imageAttachments here.
                    imageAttachments.forEach {
                        if (ViewUtils.hasLocalFile(it.localPath)) {
                            if (selectedUris.contains(it.pathUri)) {
                                selectedUris.remove(it.pathUri)
                            }
                        }
                    }
                    // enableSubmit runs once per new URI, before the editor returns; with no new
                    // URIs the editor still opens with an empty list.
                    val list = ArrayList<SelectedFile>()
                    selectedUris.forEach {
                        val files = File(FileUtils2.resolveUriPath(this@StudentHwActivity, it.toString()))
                        list.add(SelectedFile(files.absolutePath, it))
                        enableSubmit()
                    }
                    // The images are added to imageAttachments only when the editor returns its
                    // result under request code 12345.
                    openDoodleEditor(list)
                }
            }
        } else if (requestCode == 234) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val uriList = data.getParcelableArrayListExtra<Uri>("SELECTED_DOCS")
                if (!uriList.isNullOrEmpty()) {

                    // Unlike photos, the document result replaces the local documents: those not
                    // reselected are dropped, and only new URIs are added.
                    val selectedUris = hashSetOf<Uri>()
                    val listUri = data.getParcelableArrayListExtra<Uri>("SELECTED_DOCS")!!
                    for (path in listUri) {
                        val fullPath = FileUtils2.resolveUriPath(this@StudentHwActivity, path.toString())
                        if (FileUtils2.isDocument(presenter.resolveStoragePath(fullPath))) {
                            selectedUris.add(path)
                        }
                    }
                    // Server documents have an empty localPath and are never removed here; for
                    // example, local A and B plus a selection of B and C keeps B, drops A and adds
                    // C.
                    val removedDocAtt = ArrayList<Attachment>()
                    for (it in docAttachments) {
                        if (!TextUtils.isEmpty(it.localPath)) {
                            if (selectedUris.contains(it.pathUri)) {
                                selectedUris.remove(it.pathUri)
                                continue
                            }
                            removedDocAtt.add(it)
                        }
                    }
                    // Removal happens after the loop so docAttachments is not changed while it is
                    // being iterated.
                    docAttachments.removeAll(removedDocAtt)
                    selectedUris.forEach {
                        val att = FileUtils2.toAttachment(it.toString(), this@StudentHwActivity)
                        docAttachments.add(att)
                        enableSubmit()
                    }
                    docAdapter?.notifyDataSetChanged()
                }
            }
        } else if (requestCode == 12345) {
            // The editor returns its edited files; an empty list changes nothing.
            if (resultCode == Activity.RESULT_OK && data != null) {
                val updatedUris = data.getParcelableArrayListExtra<SelectedFile>("EDITED_IMAGE_PATHS")!!
                if (updatedUris.isEmpty()) {
                    return
                }
                // The editor can ask for more images; the picker then reopens with the edited URIs
                // preselected instead of adding them now.
                val isMoreImagesRequested = data.getBooleanExtra("IS_MORE_IMAGES_REQUEST", false)
                if (isMoreImagesRequested) {
                    // Missing permissions trigger a request and return; once granted,
                    // handlePermissionResult opens openImagePicker, not the preselecting variant.
                    if (!isPermissionGranted(Manifest.permission.CAMERA) || !isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        requestPermissions(
                            PermissionUseCase.CameraStoragePermissionRequest(
                                1017,
                                presenter.getMissingPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            )
                        )
                        return
                    }
                    // mapNotNull skips entries without a URI.
                    openImagePickerWithInitiallySelected(updatedUris.mapNotNull { it.uri }.toList())

                    return
                }
                // Each edited file is turned into an attachment from its path, so it has a
                // localPath and a blank URL and will be uploaded on submit.
                updatedUris.forEach {
                    imageAttachments.add(FileUtils2.toAttachment(it.path.toString(), this@StudentHwActivity))
                }
                imageAdapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Each request type resumes its own action on grant, or shows a toast on denial; the
     * superclass still receives every result.
     */
    override fun handlePermissionResult(permissionUseCase: PermissionUseCase) {
        if (permissionUseCase is PermissionUseCase.CameraStoragePermissionRequest) {
            if (permissionUseCase.isGranted()) {
                openImagePicker()
            } else {
                showToast(getString(R.string.camera_storage_permission_required))
            }
        } else if (permissionUseCase is PermissionUseCase.StoragePermissionRequest) {
            if (permissionUseCase.isGranted()) {
                openFilePicker()
            } else {
                showToast(getString(R.string.storage_permission_required))
            }
        } else if (permissionUseCase is PermissionUseCase.MicrophonePermissionRequest) {
            if (permissionUseCase.isGranted()) {
                showRecordingDialog()
            } else {
                showToast(getString(R.string.microphone_storage_permission_required))
            }
        }
        super.handlePermissionResult(permissionUseCase)
    }

    /**
     * Returns quietly if no output file can be created, and nothing changes in that case.
     */
    private fun startRecording() {
        // The file is created before the recorder so its path can be set as the output and kept in
        // pendingAudio.
        val outputFile = AudioStorage.createRecordingFile(this) ?: return
        mediaRecorder = MediaRecorder()
        mediaRecorder?.apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setOutputFile(outputFile.path)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setAudioChannels(1)
            // The limit is in milliseconds, so 300000 caps a recording at five minutes; the output
            // is mono AAC at 16000 bits per second and 48000 Hz.
            setMaxDuration(300000)
            setAudioEncodingBitRate(16000)
            setAudioSamplingRate(48000)
            try {
                prepare()
                start()
                recordingStartTime = System.currentTimeMillis()
                isRecording = true
                // pendingAudio, isRecording and the start time are set only after start()
                // succeeds; a failure leaves them as they were and only shows a toast and a log
                // line.
                pendingAudio = Attachment().apply {
                    localPath = outputFile.path
                }
                recordingAnimation?.playAnimation()
                val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                // VibrationEffect exists only from API 26, so older devices use the deprecated
                // duration-only call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
                } else {
                    @Suppress("DEPRECATION")
                    vibrator.vibrate(100)
                }
                showToast(R.string.recording_started)
            } catch (e: Exception) {
                showToast(R.string.recording_failed)
                Log.e("AUDIO", "prepare() failed " + e.message)
            }
        }
    }

    /**
     * Stops and releases the recorder, then keeps or drops the recording depending on its length.
     */
    private fun stopRecording() {
        isRecording = false
        recordingAnimation?.cancelAnimation()
        val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        vibrator.vibrate(100)
        mediaRecorder?.apply {
            try {
                // stop() can throw, for example when almost no audio was captured; the recorder
                // is released either way.
                stop()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                release()
                mediaRecorder = null
            }
        }
        // Recordings of 1000 ms or less are discarded; for example, a release after 800 ms shows
        // the too-short toast and adds nothing.
        val recordingDuration = System.currentTimeMillis() - recordingStartTime
        if (recordingDuration <= 1000) {
            showToast(R.string.recording_too_short)
            pendingAudio = null
        }
        // A kept recording joins the audio list with only a local path, raises attachmentCount and
        // makes the form submittable.
        pendingAudio?.let {
            audioAttachments.add(it)
            enableSubmit()
            attachmentCount++
            audioAdapter?.notifyDataSetChanged()
            Toast.makeText(this, R.string.recording_completed, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Press-and-hold recording: touching the button starts recording, and lifting the finger
     * closes the dialog and stops it.
     */
    private fun showRecordingDialog() {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.layout_dialog_audio_record)
        recordingAnimation = dialog.findViewById(R.id.lavVoice)
        val startStopBtn = dialog.findViewById<Button>(R.id.btnStartStopRecording)!!
        // The listener returns false, so the button still gets its normal touch handling after
        // these actions.
        startStopBtn.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    startRecording()
                }

                // Stopping depends on isRecording, so a start that failed does not lead to stop()
                // on an unprepared recorder.
                MotionEvent.ACTION_UP -> {
                    if (isRecording) {
                        if (dialog.isShowing) {
                            dialog.dismiss()
                        }
                        stopRecording()
                    }
                }
            }
            false
        }
        dialog.show()
    }

    /**
     * The limit is checked before any permission request; recording needs both the microphone and
     * storage permissions.
     */
    private fun requestVoiceMemo() {
        if (imageAttachments.size + docAttachments.size + audioAttachments.size >= maxAttachments) {
            showToast(R.string.cant_add_more_than_20_file)
            return
        } else if (isPermissionGranted(Manifest.permission.RECORD_AUDIO) && isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showRecordingDialog()
        } else {
            requestPermissions(PermissionUseCase.MicrophonePermissionRequest(1019, presenter.getMissingPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)))
        }
    }

    /**
     * The document picker needs only storage permission; once granted, handlePermissionResult
     * opens the picker.
     */
    private fun requestDocPermission() {
        hideKeyboard()
        if (isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            openFilePicker()
        } else {
            requestPermissions(PermissionUseCase.StoragePermissionRequest(1018, presenter.getMissingPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)))
        }
    }

    /**
     * The photo picker needs both storage and camera permissions because camera support is turned
     * on.
     */
    private fun requestImagePermission() {
        hideKeyboard()
        if (isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE) && isPermissionGranted(Manifest.permission.CAMERA)) {
            openImagePicker()
        } else {
            requestPermissions(PermissionUseCase.CameraStoragePermissionRequest(1017, presenter.getMissingPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)))
        }
    }

    /**
     * Existing image and document URIs are passed as already selected; the number of new picks is
     * limited by maxAttachments minus attachmentCount.
     */
    private fun openImagePicker() {
        if (imageAttachments.size + docAttachments.size + audioAttachments.size >= maxAttachments) {
            showToast(R.string.cant_add_more_than_20_file)
        } else {
            val list = ArrayList<Uri>()
            list.addAll(FileUtils2.toUris(imageAttachments))
            list.addAll(FileUtils2.toUris(docAttachments))
            FilePickerBuilder.instance.setMaxCount(maxAttachments - attachmentCount).setSelectedFiles(list).setActivityTheme(R.style.FilePickerTheme).enableCameraSupport(true)
                .sortDocumentsBy(SortingTypes.NAME).pickPhoto(this)
        }

    }

    /**
     * Used after the doodle editor asks for more images; the count is based on the list sizes, and
     * max keeps it at 0 or above, so 22 attachments give 0.
     */
    private fun openImagePickerWithInitiallySelected(selectedList: List<Uri>) {
        FilePickerBuilder.instance.setMaxCount(max(0, maxAttachments - (audioAttachments.size + imageAttachments.size + docAttachments.size))).setActivityTheme(
            R.style.FilePickerTheme
        ).enableCameraSupport(true).setSelectedFiles(ArrayList(selectedList)).sortDocumentsBy(SortingTypes.NONE).pickPhoto(this@StudentHwActivity)
    }

    /**
     * The selected files go to the editor under FILE_PATHS_LIST, and its result comes back through
     * onActivityResult with code 12345.
     */
    private fun openDoodleEditor(selectedImages: ArrayList<SelectedFile>) {
        val intent = Intent(this@StudentHwActivity, DoodleActivity::class.java).apply {
            putParcelableArrayListExtra("FILE_PATHS_LIST", selectedImages)
        }
        startActivityForResult(intent, 12345)
    }

    /**
     * Same limit check and preselection as the photo picker, but it opens the document picker,
     * whose result uses code 234.
     */
    private fun openFilePicker() {
        if (imageAttachments.size + docAttachments.size + audioAttachments.size >= maxAttachments) {
            showToast(R.string.cant_add_more_than_20_file)
        } else {
            val list = ArrayList<Uri>()
            list.addAll(FileUtils2.toUris(imageAttachments))
            list.addAll(FileUtils2.toUris(docAttachments))
            FilePickerBuilder.instance.setMaxCount(maxAttachments - attachmentCount).setSelectedFiles(list).setActivityTheme(R.style.FilePickerTheme).enableCameraSupport(true)
                .sortDocumentsBy(SortingTypes.NAME).pickFile(this)
        }

    }

    /**
     * Reads the notify checkbox and the remarks field directly instead of the cached remarksText,
     * then lists every attachment in the order images, audio, documents.
     */
    private fun buildSubmitPayload(): JsonObject {
        val sendNotify = binding.cbNotify.isChecked
        val remarkAttachments = getAllAttachments()
        return JsonObject().apply {
            addProperty("sendSMS", sendNotify)
            addProperty("remarks", binding.etRemarks.text.toString())
            addProperty("status", selectedStatus)
            add("remarkAttachments", JsonArray().apply {
                remarkAttachments.forEach {
                    add(JsonObject().apply {
                        // An id of -1 marks an attachment that is not yet on the server, so the id
                        // field is left out and only the URL and file name are sent.
                        if (it.id != -1) {
                            addProperty("id", it.id)
                        }
                        addProperty("attachment", it.url)
                        addProperty("filename", it.fileName)
                    })
                }
            })
        }
    }

    /**
     * Called again for every upload attempt, so it reflects whatever the lists hold at that
     * moment.
     */
    private fun getPendingUploadPaths(): ArrayList<String> {
        val uploadList = ArrayList<String>()
        uploadList.addAll(getLocalPathsToUpload(imageAttachments))
        uploadList.addAll(getLocalPathsToUpload(audioAttachments))
        uploadList.addAll(getLocalPathsToUpload(docAttachments))
        return uploadList
    }

    /**
     * Builds a new list each time, so callers can't change the activity's own lists through it.
     */
    private fun getAllAttachments(): ArrayList<Attachment> {
        val remarkAttachments = ArrayList<Attachment>()
        remarkAttachments.addAll(imageAttachments)
        remarkAttachments.addAll(audioAttachments)
        remarkAttachments.addAll(docAttachments)
        return remarkAttachments
    }

    /**
     * A blank URL after trimming means the file has not been uploaded, so its local path is
     * collected.
     */
    private fun getLocalPathsToUpload(attachments: ArrayList<Attachment>): ArrayList<String> {
        val paths = ArrayList<String>()
        for (it in attachments) {
            // it.url must not be null here, since trim() is called on it directly.
            if (TextUtils.isEmpty(it.url.trim())) {
                paths.add(it.localPath)
            }
        }
        return paths
    }

    /**
     * The list is chosen by the file type of the resolved local path, and the first entry with the
     * same localPath is replaced through its adapter; without a match nothing changes.
     */
    private fun updateAttachmentInList(it: Attachment) {
        val attachmentPath = presenter.resolveStoragePath(it.localPath)
        var index = 0
        // The image, document and audio checks run in that order, and a path matching none of them
        // updates no list.
        when {
            FileUtils2.isImage(attachmentPath) -> {
                for (i in 0 until imageAttachments.size) {
                    if (imageAttachments[i].localPath == it.localPath) {
                        index = i
                        imageAdapter!!.updateItem(index, it)
                        break
                    }
                }
            }

            FileUtils2.isDocument(attachmentPath) -> {
                for (i in 0 until docAttachments.size) {
                    if (docAttachments[i].localPath == it.localPath) {
                        index = i
                        docAdapter!!.updateItem(index, it)
                        break
                    }
                }
            }

            FileUtils2.isAudio(attachmentPath) -> {
                for (i in 0 until audioAttachments.size) {
                    if (audioAttachments[i].localPath == it.localPath) {
                        index = i
                        audioAdapter!!.updateItem(index, it)
                        break
                    }
                }
            }
        }
    }

    /**
     * Every returned attachment is merged back whether it succeeded or not; the return value is
     * the number marked as failed.
     */
    private fun updateUploadedAttachments(atts: ArrayList<Attachment>): Int {
        var failedCount = 0
        atts.forEach {
            // An isUploaded value of 2 is what counts as a failed upload here.
            if (it.isUploaded == 2) {
                failedCount++
            }
            updateAttachmentInList(it)
        }
        return failedCount
    }

    /**
     * Stops at the first existing file that FileUtils.isValidFileSize rejects; paths whose file
     * doesn't exist are skipped, and an empty list passes.
     */
    private fun areFilesValid(attachments: ArrayList<String>): Boolean {
        attachments.forEach {
            val file = File(it)
            // A missing file is not counted as invalid here.
            if (file.exists()) {
                val isFileValid = FileUtils.isValidFileSize(file)
                if (!isFileValid) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * Signals RESULT_OK to the launching activity before closing.
     */
    private fun finishWithResult() {
        setResult(Activity.RESULT_OK)
        finish()
    }
    /**
     * Required by AttachmentAdapter.OnAttachmentRemovedListener; removing an answer needs no
     * action on this screen.
     */
    override fun onAttachmentRemoved(attachment: Attachment) {
    }

}

/*
 * Shows one homework assignment to a student or a parent and lets a student attach answer files
 * and then submit or resubmit them. onCreate reads the homework and batch ids, injects the
 * presenter and asks it for the detail. The detail comes back through showHomeworkDetail, which
 * fills three AttachmentAdapter lists and sets which controls each status allows. New files come
 * from the file picker, the doodle screen or the voice recorder into separate image, document and
 * audio lists, and refreshAnswersAdapter merges these with the server answers for display.
 * Submitting locks the button, uploads every file that has no URL through AttachmentUploadDialog
 * and then hands the full set to the presenter; unlockSubmit releases the lock on failure, on
 * cancel or when a dialog is dismissed.
 */
package co.valmera.app.ui.student.batchdetails.homework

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
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.R
import co.valmera.app.data.model.chat.DbParticipant
import co.valmera.app.data.model.homework.AssignmentStudentDetail
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity
import co.valmera.app.ui.tutor.batchdetails.homework.detail.AttachmentAdapter
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.xprep.library.doodling.DoodleActivity
import com.xprep.library.doodling.models.SelectedFile
import dialogs.ConfirmDialog
import databinding.ActivityHomeworkDetailStudentBinding
import droidninja.filepicker.FilePickerBuilder
import droidninja.filepicker.models.sort.SortingTypes
import helpers.PathHelper
import java.io.File
import java.util.HashSet
import java.util.Locale
import javax.inject.Inject
import studenthomework.Presenter
import studenthomework.StudentHomeworkDetailView
import upload.AttachmentUploadDialog
import constants.AppConstants
import utils.AudioStorage
import utils.DateUtils
import utils.FileUtils
import utils.FileUtils2
import utils.ImageLoader
import utils.PermissionUseCase as PermissionRequest
import androidx.core.view.ViewCompat

/**
 * Serves as the presenter's view and passes itself to every AttachmentAdapter as the
 * OnAttachmentRemovedListener, so removals made in the answer list come back to removeAttachment.
 */
class StudentHomeworkDetailActivity : BaseActivity(), StudentHomeworkDetailView,
    AttachmentAdapter.OnAttachmentRemovedListener {

    companion object

    /**
     * Filled by activityComponent.inject in injectDependencies. It stays uninitialized when
     * onCreate finishes early for missing extras, which is why onDestroy checks isInitialized.
     */
    @set:Inject
    lateinit var presenter: Presenter<StudentHomeworkDetailView>
    private lateinit var binding: ActivityHomeworkDetailStudentBinding
    /**
     * Non-null once setupViews runs. Its item count (server answers plus files added in this
     * session) is the figure most 20-file limit checks use.
     */
    private lateinit var answersAdapter: AttachmentAdapter
    private var attachmentsAdapter: AttachmentAdapter? = null
    private var remarksAdapter: AttachmentAdapter? = null
    private var homeworkId: Int = 0
    private var batchId: Int = 0
    /**
     * Keeps the last detail the presenter delivered; showHomeworkDetail writes it and nothing else
     * here reads it.
     */
    private var homeworkDetail: AssignmentStudentDetail? = null
    private var bottomSheetDialog: BottomSheetDialog? = null
    /**
     * Set to true only when the detail status is "submitted"; submitHomework reads it to choose
     * between resubmitAssignment and submitAssignment.
     */
    private var isResubmitting = false
    /**
     * Blocks taps that arrive while an upload or submission is under way: disableSubmit sets it,
     * unlockSubmit clears it, and submitWithGuard ignores taps while it is true.
     */
    private var isSubmitting = false
    /**
     * Wall-clock milliseconds at the moment the recorder started; stopRecording compares against
     * it to throw away recordings of one second or less.
     */
    private var recordingStartTime = 0L
    /**
     * Non-null from the start of startRecording until stopRecording releases it and sets it back
     * to null.
     */
    var mediaRecorder: MediaRecorder? = null
    var isRecording = false
    /**
     * Taken from the most recently opened record dialog, so the start and stop animations always
     * act on that dialog's view.
     */
    var voiceAnimationView: LottieAnimationView? = null
    /**
     * Holds the path of the current recording until stopRecording either adds it to
     * audioAttachments or drops it because it was too short.
     */
    var recordedAttachment: Attachment? = null

    /**
     * Files added in this session are kept per type so that each picker result merges into its own
     * list. An entry whose url is blank still needs uploading.
     */
    private var imageAttachments = ArrayList<Attachment>()
    private var docAttachments = ArrayList<Attachment>()
    private var audioAttachments = ArrayList<Attachment>()
    /**
     * Answers already stored on the server, as delivered by showHomeworkDetail.
     */
    private var answerAttachments = ArrayList<Attachment>()
    /**
     * Copy taken by startResubmit so that cancelResubmit can put the answer list back as it was.
     */
    private var draftAnswerAttachments = ArrayList<Attachment>()
    /**
     * Server answers the student removed while resubmitting; they go to resubmitAssignment next to
     * the new files.
     */
    private var removedAttachments = ArrayList<Attachment>()

    /**
     * Both extras must be present. If either is missing, the activity finishes before injection,
     * so no presenter is attached and no detail is fetched.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHomeworkDetailStudentBinding.inflate(layoutInflater)
        setContentView(binding.root)
        if (intent.hasExtra("PARAM_HOMEWORK_ID") && intent.hasExtra("PARAM_BATCH_ID")) {
            homeworkId = intent.getIntExtra("PARAM_HOMEWORK_ID", 0)
            batchId = intent.getIntExtra("PARAM_BATCH_ID", 0)
            injectDependencies()
            setupViews()
        } else {
            // finish only schedules the activity to close, so the toast that follows still shows.
            finish()
            showToast(R.string.error_loading_homework_try_again)
        }
    }

    /**
     * Injection must come first because onAttach is called on the lateinit presenter that inject
     * sets.
     */
    private fun injectDependencies() {
        activityComponent.inject(this)
        presenter.onAttach(this)
    }

    /**
     * The order matters. The adapters exist before fetchHomeworkDetail because the detail callback
     * fills them. The attach sheet is built once here and reused by onAddAttachmentAction.
     * updateStatusUi("") hides the student-only controls for a parent before any detail arrives.
     */
    private fun setupViews() {
        setupToolbar()
        binding.layoutHeader.optionsView.visibility = View.GONE

        // Turns nested scrolling off for the three lists, so none of them joins in nested
        // scrolling with its parent.
        ViewCompat.setNestedScrollingEnabled(binding.rvAttachments, false)
        ViewCompat.setNestedScrollingEnabled(binding.rvAnswers, false)
        ViewCompat.setNestedScrollingEnabled(binding.rvRemarkAttachments, false)

        // Holds the homework's own attachments. Every adapter receives the batch and homework ids
        // as strings, with no second homework value.
        attachmentsAdapter = AttachmentAdapter(
            this,
            ArrayList(),
            batchId.toString(),
            this
        )
        attachmentsAdapter?.setHomeworkInfo(homeworkId.toString(), null)
        binding.rvAttachments.layoutManager = LinearLayoutManager(this)
        binding.rvAttachments.adapter = attachmentsAdapter

        // Holds the files attached to the tutor's remarks.
        remarksAdapter = AttachmentAdapter(
            this,
            ArrayList(),
            batchId.toString(),
            this
        )
        remarksAdapter?.setHomeworkInfo(homeworkId.toString(), null)
        binding.rvRemarkAttachments.layoutManager = LinearLayoutManager(this)
        binding.rvRemarkAttachments.adapter = remarksAdapter

        answersAdapter = AttachmentAdapter(this, ArrayList(), batchId.toString(), this)
        answersAdapter.setHomeworkInfo(homeworkId.toString(), null)
        // Registers the listener a second time, explicitly, so removals in the answer list reach
        // removeAttachment.
        answersAdapter.setAttachmentRemovedListener(this)
        binding.rvAnswers.layoutManager = LinearLayoutManager(this)
        binding.rvAnswers.adapter = answersAdapter


        showAttachSheet()
        // An empty status never equals the pending label, so a parent only gets its controls
        // hidden and its answer label set here.
        updateStatusUi("")
        presenter.fetchHomeworkDetail(homeworkId)
        bindClickListeners()
    }

    /**
     * The back arrow shown here is handled as android.R.id.home in onOptionsItemSelected.
     */
    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.title = getString(R.string.assignment)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Note the pairings: the attachmentsViewMore/Less links drive expandRemarkAttachments and
     * collapseRemarkAttachments, which act on attachmentsAdapter, while the
     * remarkAttachmentsViewMore/Less links drive remarksAdapter through expandRemarksSection and
     * collapseRemarksSection.
     */
    private fun bindClickListeners() {
        binding.notesShowMore.setOnClickListener { expandNotes() }
        binding.notesShowLess.setOnClickListener { collapseNotes() }
        binding.remarksShowMore.setOnClickListener { expandRemarks() }
        binding.remarksShowLess.setOnClickListener { collapseRemarks() }
        binding.cancelResubmit.setOnClickListener { cancelResubmit() }
        binding.editAnswer.setOnClickListener { startResubmit() }
        binding.addAttachment.setOnClickListener { onAddAttachmentAction() }
        binding.remarkAttachmentsViewMore.setOnClickListener { expandRemarksSection() }
        binding.remarkAttachmentsViewLess.setOnClickListener { collapseRemarksSection() }
        binding.answersViewMore.setOnClickListener { expandAnswers() }
        binding.answersViewLess.setOnClickListener { collapseAnswers() }
        binding.attachmentsViewMore.setOnClickListener { expandRemarkAttachments() }
        binding.attachmentsViewLess.setOnClickListener { collapseRemarkAttachments() }
        binding.bSubmit.setOnClickListener { submitWithGuard() }
    }

    /**
     * Removes the ellipsis and the line limit so the full notes text shows, and swaps which of the
     * two links is visible.
     */
    private fun expandNotes() {
        binding.tvNotes.apply {
            ellipsize = null
            maxLines = Int.MAX_VALUE
        }
        binding.notesShowLess.visibility = View.VISIBLE
        binding.notesShowMore.visibility = View.GONE
    }

    /**
     * Puts back the two-line limit with an ellipsis at the end, which is the state
     * showHomeworkDetail starts the notes in.
     */
    private fun collapseNotes() {
        binding.tvNotes.apply {
            ellipsize = TextUtils.TruncateAt.END
            maxLines = 2
        }
        binding.notesShowLess.visibility = View.GONE
        binding.notesShowMore.visibility = View.VISIBLE
    }

    /**
     * Does for the tutor remarks text what expandNotes does for the notes.
     */
    private fun expandRemarks() {
        binding.tvRemarks.apply {
            ellipsize = null
            maxLines = Int.MAX_VALUE
        }
        binding.remarksShowLess.visibility = View.VISIBLE
        binding.remarksShowMore.visibility = View.GONE
    }

    private fun collapseRemarks() {
        binding.tvRemarks.apply {
            ellipsize = TextUtils.TruncateAt.END
            maxLines = 2
        }
        binding.remarksShowLess.visibility = View.GONE
        binding.remarksShowMore.visibility = View.VISIBLE
    }

    /**
     * Takes remarksAdapter out of its collapsed state and swaps the view less/more links for the
     * remark attachments.
     */
    private fun expandRemarksSection() {
        binding.remarkAttachmentsViewLess.visibility = View.VISIBLE
        binding.remarkAttachmentsViewMore.visibility = View.GONE
        remarksAdapter?.setCollapsed(false)
    }

    private fun collapseRemarksSection() {
        binding.remarkAttachmentsViewLess.visibility = View.GONE
        binding.remarkAttachmentsViewMore.visibility = View.VISIBLE
        remarksAdapter?.setCollapsed(true)
    }

    /**
     * Takes the answers adapter out of its collapsed state and shows the view less link.
     */
    private fun expandAnswers() {
        binding.answersViewLess.visibility = View.VISIBLE
        binding.answersViewMore.visibility = View.GONE
        answersAdapter.setCollapsed(false)
    }

    private fun collapseAnswers() {
        binding.answersViewLess.visibility = View.GONE
        binding.answersViewMore.visibility = View.VISIBLE
        answersAdapter.setCollapsed(true)
    }

    /**
     * Discards the edit session: the answer list goes back to the snapshot startResubmit took,
     * removed server answers are forgotten and the adapter becomes read-only again. After that,
     * more than two items shows view more, e.g. three items show it and two items show neither
     * link.
     */
    private fun cancelResubmit() {
        answersAdapter.setEditable(false)
        binding.cancelResubmit.visibility = View.GONE
        binding.editAnswer.visibility = View.VISIBLE
        binding.addAttachment.visibility = View.GONE
        answerAttachments.clear()
        removedAttachments.clear()
        answerAttachments.addAll(draftAnswerAttachments)
        refreshAnswersAdapter()
        if (answersAdapter.getItemCount() > 2) {
            binding.answersViewLess.visibility = View.GONE
            binding.answersViewMore.visibility = View.VISIBLE
        } else {
            binding.answersViewLess.visibility = View.GONE
            binding.answersViewMore.visibility = View.GONE
        }
    }

    /**
     * Snapshots the current server answers before any edit, so cancelResubmit can restore them.
     * Both view links stay hidden while editing.
     */
    private fun startResubmit() {
        answersAdapter.setEditable(true)
        draftAnswerAttachments.clear()
        draftAnswerAttachments.addAll(answerAttachments)
        binding.cancelResubmit.visibility = View.VISIBLE
        binding.editAnswer.visibility = View.GONE
        binding.answersViewLess.visibility = View.GONE
        binding.answersViewMore.visibility = View.GONE
        binding.addAttachment.visibility = View.VISIBLE
    }

    /**
     * Acts on attachmentsAdapter, which holds the homework's own attachments.
     */
    private fun expandRemarkAttachments() {
        binding.attachmentsViewLess.visibility = View.VISIBLE
        binding.attachmentsViewMore.visibility = View.GONE
        attachmentsAdapter?.setCollapsed(false)
    }

    private fun collapseRemarkAttachments() {
        binding.attachmentsViewLess.visibility = View.GONE
        binding.attachmentsViewMore.visibility = View.VISIBLE
        attachmentsAdapter?.setCollapsed(true)
    }

    /**
     * Presenter callback. It fills the header and the text sections first, then the three lists,
     * then applies the status rules and canSubmit, and last the parent overrides in
     * updateStatusUi, so later steps win over earlier ones.
     */
    override fun showHomeworkDetail(homeworkDetail: AssignmentStudentDetail) {
        this.homeworkDetail = homeworkDetail
        binding.layoutHeader.tvTopic.setMaxLines(5)
        binding.layoutHeader.tvTopic.text = homeworkDetail.topic
        binding.layoutHeader.tvTutorName.text = getString(R.string.by_person, homeworkDetail.tutorName)
        // When submissionDate is null, the due date text is set to null.
        binding.layoutHeader.tvDueDate.text = homeworkDetail.submissionDate?.toLong()?.let {
            DateUtils.formatDate(it)
        }
        binding.layoutHeader.tvStatus.visibility = View.VISIBLE
        binding.layoutHeader.tvStatus.text = homeworkDetail.statusValueToShow
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
        // statusColor must be a valid colour string.
        ImageLoader.tintBackground(
            binding.layoutHeader.tvStatus.background,
            Color.parseColor(homeworkDetail.statusColor)
        )

        // Shown only when both times exist. They are compared as longs: a submittedOn strictly
        // greater than the due value, e.g. 1500 against 1000, gets the late label in red; an equal
        // or earlier value gets the plain date in dark text.
        if (homeworkDetail.submittedOn != null && homeworkDetail.submissionDate != null) {
            val submittedOn = homeworkDetail.submittedOn!!.toLong()
            val assignmentDate = homeworkDetail.submissionDate!!.toLong()
            binding.submittedOnLayout.visibility = View.VISIBLE
            if (submittedOn > assignmentDate) {
                binding.tvSubmittedOn.text = getString(
                    R.string.date_late_submission, DateUtils.formatDate(submittedOn)
                )
                ImageLoader.setTextColor(binding.tvSubmittedOn, "#FF4058", "#FF4058")
            } else {
                binding.tvSubmittedOn.text = DateUtils.formatDate(submittedOn)
                ImageLoader.setTextColor(binding.tvSubmittedOn, "#DE000000", "#DE000000")
            }
        } else {
            binding.submittedOnLayout.visibility = View.GONE
        }

        // Null or empty notes hide the section. Otherwise the text is trimmed of characters up to
        // and including space, and show more appears only if isEllipsized reports that the
        // two-line view cut it off.
        if (TextUtils.isEmpty(homeworkDetail.notes)) {
            binding.notesSection.visibility = View.GONE
        } else {
            binding.notesSection.visibility = View.VISIBLE
            binding.notesShowLess.visibility = View.GONE
            binding.tvNotes.text = homeworkDetail.notes?.trim { it <= ' ' }
            if (ImageLoader.isEllipsized(binding.tvNotes)) {
                binding.notesShowMore.visibility = View.VISIBLE
            } else {
                binding.notesShowMore.visibility = View.GONE
            }
        }

        // Same rules as the notes: the section is hidden when empty, and show more depends on
        // whether the trimmed remarks are ellipsized.
        if (TextUtils.isEmpty(homeworkDetail.tutorRemarks)) {
            binding.remarksSection.visibility = View.GONE
        } else {
            binding.remarksSection.visibility = View.VISIBLE
            binding.remarksShowLess.visibility = View.GONE
            binding.tvRemarks.text = homeworkDetail.tutorRemarks?.trim { it <= ' ' }
            if (ImageLoader.isEllipsized(binding.tvRemarks)) {
                binding.remarksShowMore.visibility = View.VISIBLE
            } else {
                binding.remarksShowMore.visibility = View.GONE
            }
        }

        // A null or empty list hides the section. One or two items show no toggle links; three or
        // more start expanded with view less visible. Clearing first keeps a repeated detail from
        // adding the same items twice.
        homeworkDetail.attachments?.let {
            if (it.size < 1) {
                binding.attachmentsSection.setVisibility(View.GONE)
            } else {
                binding.attachmentsSection.visibility = View.VISIBLE
                binding.tvAttachmentsCount?.text =
                    getString(R.string.attachments_counts, homeworkDetail.attachments?.size)
                binding.attachmentsViewLess.visibility = View.VISIBLE
                binding.attachmentsViewMore.visibility = View.GONE
                if (it.size < 3) {
                    binding.attachmentsViewLess.visibility = View.GONE
                    binding.attachmentsViewMore.visibility = View.GONE
                }
                attachmentsAdapter?.clearItems()
                attachmentsAdapter?.setCollapsed(false)
                attachmentsAdapter?.addItems(homeworkDetail.attachments)
            }
        } ?: binding.attachmentsSection.setVisibility(View.GONE)

        // Same sizing rules as the homework attachments: hidden when empty, no links below three,
        // and expanded with view less from three on.
        homeworkDetail.remarksAttachments?.let {
            if (it.size < 1) {
                binding.remarkAttachmentsSection.setVisibility(View.GONE)
            } else {
                binding.remarkAttachmentsSection.visibility = View.VISIBLE
                binding.tvRemarkAttachmentsCount.text =
                    getString(R.string.remarks_attachments_counts, homeworkDetail.remarksAttachments?.size)
                binding.remarkAttachmentsViewLess.visibility = View.VISIBLE
                binding.remarkAttachmentsViewMore.visibility = View.GONE
                if (it.size < 3) {
                    binding.remarkAttachmentsViewLess.visibility = View.GONE
                    binding.remarkAttachmentsViewMore.visibility = View.GONE
                }
                remarksAdapter?.clearItems()
                remarksAdapter?.setCollapsed(false)
                remarksAdapter?.addItems(homeworkDetail.remarksAttachments)
            }
        } ?: binding.remarkAttachmentsSection.setVisibility(View.GONE)

        // When answers exist, they also go into answerAttachments, which refreshAnswersAdapter,
        // cancelResubmit and the parent label all read.
        homeworkDetail.answers?.let {
            if (it.size < 1) {
                binding.answersViewLess.visibility = View.GONE
                binding.answersViewMore.setVisibility(View.GONE)
            } else {
                binding.tvYourAnswer.text = getString(R.string.label_Your_Answer, homeworkDetail.answers?.size)
                binding.answersViewLess.visibility = View.VISIBLE
                binding.answersViewMore.visibility = View.GONE
                if (it.size < 3) {
                    binding.answersViewLess.visibility = View.GONE
                    binding.answersViewMore.visibility = View.GONE
                }
                answersAdapter.clearItems()
                answersAdapter.setCollapsed(false)
                answersAdapter.addItems(homeworkDetail.answers)
                answerAttachments.addAll(it)
            }
        } ?: run {
            binding.answersViewLess.visibility = View.GONE
            binding.answersViewMore.visibility = View.GONE
        }

        // The handler uses this detail, so the chat opens with the batch owner as participant and
        // this detail's conversation id.
        binding.chatWithTutor.setOnClickListener {
            val participant = DbParticipant()
            participant.userId = homeworkDetail.batchOwnerUserId
            participant.conversationId = homeworkDetail.conversationId.toString()
            openChat(homeworkDetail.conversationId, participant)
        }

        // Statuses are matched without regard to case. A status that matches none of these
        // branches leaves the controls as the steps above set them.
        if (homeworkDetail.status != null) {
            when {
                // A fresh submission: answers are editable at once, editAnswer is hidden and the
                // button shows the submit text.
                homeworkDetail.status.equals("pending", ignoreCase = true) -> {
                    binding.submittedOnLayout.visibility = View.GONE
                    binding.tvYourAnswer.text = getString(R.string.label_your_answer, 0)
                    binding.editAnswer.visibility = View.GONE
                    binding.addAttachment.visibility = View.VISIBLE
                    binding.bSubmit.setText(R.string.activity_homework_detail_student_b_submit_text)
                    isResubmitting = false
                    answersAdapter.setEditable(true)
                    binding.tvNotSubmitted.visibility = View.GONE
                }
                // Closed without an answer: every answer control and the chat entry are hidden,
                // and the answer count shows 0.
                homeworkDetail.status.equals("not submitted", ignoreCase = true) -> {
                    binding.submittedOnLayout.visibility = View.GONE
                    binding.tvNotSubmitted.visibility = View.VISIBLE
                    binding.editAnswer.visibility = View.GONE
                    binding.addAttachment.visibility = View.GONE
                    binding.answerActions.visibility = View.GONE
                    binding.tvYourAnswer.text = getString(R.string.label_your_answer, 0)
                    binding.tvYourAnswer.visibility = View.VISIBLE
                    binding.tvNotSubmitted.visibility = View.VISIBLE
                    binding.chatWithTutor.visibility = View.GONE
                }
                // Graded work is read-only; the answer list filled above stays visible.
                homeworkDetail.status.equals("approved", ignoreCase = true) ||
                homeworkDetail.status.equals("rejected", ignoreCase = true) -> {
                    binding.submittedOnLayout.visibility = View.VISIBLE
                    binding.editAnswer.visibility = View.GONE
                    binding.addAttachment.visibility = View.GONE
                    binding.answerActions.visibility = View.GONE
                    binding.tvNotSubmitted.visibility = View.GONE
                }
                // Already handed in: editAnswer starts a resubmission, and isResubmitting routes
                // the next submit through resubmitAssignment.
                homeworkDetail.status.equals("submitted", ignoreCase = true) -> {
                    binding.submittedOnLayout.visibility = View.VISIBLE
                    binding.editAnswer.visibility = View.VISIBLE
                    binding.addAttachment.visibility = View.GONE
                    binding.bSubmit.setText(R.string.label_resubmit_assignment)
                    isResubmitting = true
                    binding.tvNotSubmitted.visibility = View.GONE
                }
            }
        }

        // canSubmit alone decides whether the submit button shows, whatever the status branch did.
        if (homeworkDetail.canSubmit) {
            binding.bSubmit.visibility = View.VISIBLE
        } else {
            binding.bSubmit.visibility = View.GONE
        }

        // The status is lowercased with the default locale before updateStatusUi compares it to
        // the pending label.
        homeworkDetail.status?.let { updateStatusUi(it.lowercase(Locale.getDefault())) }
    }

    /**
     * The chat screen receives the participant, a source value of 1 and the batch id as the source
     * id.
     */
    private fun openChat(conversationId: String?, participant: DbParticipant) {
        startActivity(
            Intent(this, ChatWindowActivity::class.java)
                .putExtra("Participant_Parcel", participant)
                .putExtra("CONVERSATION_SOURCE", 1)
                .putExtra("CONVERSATION_SOURCE_ID", batchId)
        )
    }

    /**
     * Picks the list by the extension of localPath and replaces the first entry with the same
     * localPath. If the extension fits no type or no entry matches, nothing changes. This lets a
     * retry in uploadLocalFiles see the entries the upload dialog returned rather than the
     * originals.
     */
    private fun replaceAttachment(attachment: Attachment) {
        val fileExt = presenter.getFileExtension(attachment.localPath)

        if (FileUtils2.isImage(fileExt)) {
            for (x in imageAttachments.indices) {
                if (imageAttachments[x].localPath == attachment.localPath) {
                    imageAttachments[x] = attachment
                    break
                }
            }
        } else if (FileUtils2.isDocument(fileExt)) {
            for (x in docAttachments.indices) {
                if (docAttachments[x].localPath == attachment.localPath) {
                    docAttachments[x] = attachment
                    break
                }
            }
        } else if (FileUtils2.isAudio(fileExt)) {
            for (x in audioAttachments.indices) {
                if (audioAttachments[x].localPath == attachment.localPath) {
                    audioAttachments[x] = attachment
                    break
                }
            }
        }
    }

    /**
     * Only files added in this session are included, in the order images, audio, documents. Server
     * answers are not part of it; a resubmit sends removedAttachments separately.
     */
    private fun getAllAttachments(): ArrayList<Attachment> {
        val allAttachments = ArrayList<Attachment>()
        allAttachments.addAll(imageAttachments)
        allAttachments.addAll(audioAttachments)
        allAttachments.addAll(docAttachments)
        return allAttachments
    }

    /**
     * Writes every returned attachment back, failed or not, and returns how many failed. For
     * example, four returned with one marked as failed returns 1.
     */
    private fun handleUploadedAttachments(attachments: ArrayList<Attachment>): Int {
        var failedCount = 0

        for (attachment in attachments) {
            // 2 marks a failed upload
            if (attachment.isUploaded == 2) failedCount++
            updateAttachmentInList(attachment)
        }

        return failedCount
    }

    /**
     * An attachment counts as pending when its url is blank after trimming; its local path is what
     * the upload dialog receives.
     */
    private fun getUnuploadedAttachments(attachments: ArrayList<Attachment>): ArrayList<String> {
        val localList = ArrayList<String>()

        for (attachment in attachments) {
            if (TextUtils.isEmpty(attachment.url.trim { it <= ' ' })) {
                localList.add(attachment.localPath)
            }
        }

        return localList
    }

    /**
     * removedAttachments matters only on resubmit; a first submission sends just the new files.
     */
    private fun submitHomework() {
        if (isResubmitting) presenter.resubmitAssignment(homeworkId, getAllAttachments(), removedAttachments)
        else presenter.submitAssignment(homeworkId, getAllAttachments())
    }

    /**
     * Belongs to the view interface too, so the presenter can release the lock, for example after
     * a failed submit call.
     */
    override fun unlockSubmit() {
        isSubmitting = false
        findViewById<View>(R.id.b_submit)!!.apply {
            isEnabled = true
        }
    }

    /**
     * Sets the flag before the button is disabled, so a tap that slips through still meets the
     * guard in submitWithGuard.
     */
    private fun disableSubmit() {
        isSubmitting = true
        findViewById<View>(R.id.b_submit)!!.apply {
            isEnabled = false
        }
    }

    /**
     * A second tap during an upload, e.g. a double tap, finds isSubmitting true and is only
     * logged.
     */
    private fun submitWithGuard() {
        if (!isSubmitting) {
            disableSubmit()
            validateAndUploadFiles()
        } else {
            Log.d(this::class.java.simpleName, "Blocked Click")
        }
    }

    /**
     * The positive button finishes with RESULT_OK. The dismiss listener is attached after show and
     * runs whenever the dialog closes, which releases the submit lock.
     */
    override fun showSubmittedDialog(isResubmit: Boolean) {
        val title = if (isResubmit) {
            getString(R.string.label_assignment_resubmitted)
        } else {
            getString(R.string.label_assignment_submitted)
        }

        val message = if (isResubmit) {
            getString(R.string.label_msg_assignment_resubmitted)
        } else {
            getString(R.string.label_msg_assignment_submitted)
        }

        val confirmDialog: Dialog = ConfirmDialog(
            this, 3, R.drawable.ic_blue_circle_tick,
            title, message, getString(R.string.dismiss),
            object : ConfirmDialog.ConfirmDialogListener {
                override fun onPositiveClick(source: Int) {
                    finishWithResult()
                }

                override fun onNegativeClick(source: Int) {
                }
            }, false, "", false
        )

        confirmDialog.show()
        confirmDialog.setOnDismissListener { unlockSubmit() }
    }

    /**
     * RESULT_OK tells the caller that the homework was submitted.
     */
    private fun finishWithResult() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Acts only for a parent: every student action and the chat entry are hidden, and the label
     * counts answerAttachments. The not-submitted text appears only when the status equals the
     * pending label, which is why callers pass a lowercased status.
     */
    private fun updateStatusUi(status: String) {
        if (presenter.isParent()) {
            binding.answerActions.visibility = View.GONE
            binding.editAnswer.visibility = View.GONE
            binding.addAttachment.visibility = View.GONE
            binding.chatWithTutor.visibility = View.GONE
            if (status == getString(R.string.label_pending)) {
                binding.tvNotSubmitted.setText(R.string.not_submitted)
                binding.tvNotSubmitted.visibility = View.VISIBLE
            }
            binding.tvYourAnswer.text =
                getString(R.string.label_your_child_answer, answerAttachments.size)
        }
    }

    /**
     * Built once in setupViews; every option dismisses the sheet before it starts its permission
     * and picker flow.
     */
    private fun showAttachSheet() {
        bottomSheetDialog = BottomSheetDialog(this)
        val bottomSheetLayout =
            layoutInflater.inflate(R.layout.layout_bottom_sheet_attach_new, null)
        val voiceMemoLayout = bottomSheetLayout.findViewById<LinearLayout>(R.id.ll_voice_memo)!!
        val docLayout = bottomSheetLayout.findViewById<LinearLayout>(R.id.ll_doc)!!
        val imageLayout = bottomSheetLayout.findViewById<LinearLayout>(R.id.ll_image)!!
        val cancelButton = bottomSheetLayout.findViewById<Button>(R.id.tv_cancel)!!
        val closeImage = bottomSheetLayout.findViewById<ImageView>(R.id.iv_close)!!

        // Recording is offered only when the presenter's setting equals the YES value; otherwise
        // the voice memo row keeps its inflated visibility and gets no click handler.
        val allowRecording = presenter.getAudioRecordingSetting() == AppConstants.YesNo.YES.value

        if (allowRecording) {
            voiceMemoLayout.visibility = View.VISIBLE
        }

        docLayout.setOnClickListener {
            bottomSheetDialog?.dismiss()
            requestStoragePermissionAndPick()
        }

        imageLayout.setOnClickListener {
            bottomSheetDialog?.dismiss()
            requestCameraPermission()
        }

        if (allowRecording)
            voiceMemoLayout.setOnClickListener {
                bottomSheetDialog?.dismiss()
                requestRecordPermission()
            }

        closeImage.setOnClickListener { bottomSheetDialog?.dismiss() }
        cancelButton.setOnClickListener { bottomSheetDialog?.dismiss() }

        bottomSheetDialog?.setContentView(bottomSheetLayout)
    }

    /**
     * With 20 or more items in the answer list, nothing opens. Recording needs both microphone and
     * storage permission; a request that is granted comes back through handlePermissionResult to
     * showAudioRecordDialog.
     */
    private fun requestRecordPermission() {
        if (answersAdapter.getItemCount() >= 20) {
            showToast(R.string.cant_add_more_than_20_file)
            return
        }

        val isAllowed = isPermissionGranted(android.Manifest.permission.RECORD_AUDIO)
                && isPermissionGranted(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)

        if (isAllowed) {
            showAudioRecordDialog()
        } else requestPermissions(
            PermissionRequest.MicrophonePermissionRequest(
                1016,
                presenter.getPermissions(
                    android.Manifest.permission.RECORD_AUDIO,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            )
        )
    }

    /**
     * Needs only storage permission; a grant that arrives later opens the picker from
     * handlePermissionResult.
     */
    private fun requestStoragePermissionAndPick() {
        prepareForFilePicking()
        if (isPermissionGranted(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            openStoragePicker()
        } else {
            requestPermissions(
                PermissionRequest.StoragePermissionRequest(
                    1015,
                    presenter.getPermissions(
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    )
                )
            )
        }
    }

    /**
     * Needs both camera and storage permission, and leads to the photo picker whose result arrives
     * as code 233.
     */
    private fun requestCameraPermission() {
        prepareForFilePicking()
        if (isPermissionGranted(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            && isPermissionGranted(android.Manifest.permission.CAMERA)
        ) {
            openCameraPicker()
        } else {
            requestPermissions(
                PermissionRequest.CameraStoragePermissionRequest(
                    1014,
                    presenter.getPermissions(
                        android.Manifest.permission.CAMERA,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                )
            )
        }
    }

    /**
     * Dispatches on the request type that was sent out. A denial only shows a toast, and the base
     * class always gets the result after the local handling.
     */
    override fun handlePermissionResult(permissionUseCase: PermissionRequest) {
        when (permissionUseCase) {
            is PermissionRequest.CameraStoragePermissionRequest -> {
                if (permissionUseCase.isGranted()) {
                    openCameraPicker()
                } else {
                    showToast(getString(R.string.camera_storage_permission_required))
                }
            }

            is PermissionRequest.StoragePermissionRequest -> {
                if (permissionUseCase.isGranted()) {
                    openStoragePicker()
                } else {
                    showToast(getString(R.string.storage_permission_required))
                }
            }

            is PermissionRequest.MicrophonePermissionRequest -> {
                if (permissionUseCase.isGranted()) {
                    showAudioRecordDialog()
                } else {
                    showToast(getString(R.string.microphone_storage_permission_required))
                }
            }
        }
        super.handlePermissionResult(permissionUseCase)
    }

    /** Before a picker opens: the keyboard goes away. */
    private fun prepareForFilePicking() {
        hideKeyboard()
    }

    /**
     * The current images and documents are passed in as already selected, so the picker returns
     * the full wanted set. The cap adds them back, e.g. 5 items with 2 images and 1 document allow
     * 20 − 5 + 2 + 1 = 18 picks.
     */
    private fun openStoragePicker() {
        if (answersAdapter.getItemCount() >= 20) {
            showToast(R.string.cant_add_more_than_20_file)
        } else {
            val alreadySelectedUris = ArrayList<Uri>().apply {
                addAll(FileUtils2.toUris(imageAttachments))
                addAll(FileUtils2.toUris(docAttachments))
            }

            FilePickerBuilder.instance
                .setMaxCount(20 - answersAdapter.getItemCount() + imageAttachments.size + docAttachments.size).setSelectedFiles(
                    alreadySelectedUris
                ).enableCameraSupport(true).sortDocumentsBy(SortingTypes.NAME)
                .setActivityTheme(R.style.FilePickerTheme).pickFile(this)
        }
    }

    /**
     * The limit is checked on the three local lists, not on the adapter, but the picker cap uses
     * the same formula as openStoragePicker. The result comes back under code 233.
     */
    private fun openCameraPicker() {
        if ((imageAttachments.size + docAttachments.size + audioAttachments.size) >= 20) {
            showToast(R.string.cant_add_more_than_20_file)
        } else {
            val alreadySelectedUris = ArrayList<Uri>().apply {
                addAll(FileUtils2.toUris(imageAttachments))
                addAll(FileUtils2.toUris(docAttachments))
            }

            FilePickerBuilder.instance
                .setMaxCount(20 - answersAdapter.getItemCount() + imageAttachments.size + docAttachments.size).setSelectedFiles(
                    alreadySelectedUris
                ).enableCameraSupport(true).sortDocumentsBy(SortingTypes.NAME)
                .setActivityTheme(R.style.FilePickerTheme).pickPhoto(this)
        }
    }

    /**
     * Opens the sheet only while both the answer list and the local files stay under 20.
     */
    private fun onAddAttachmentAction() {
        if (answersAdapter.getItemCount() < 20
            && imageAttachments.size + docAttachments.size + audioAttachments.size < 20
        ) {
            bottomSheetDialog?.show()
        } else {
            showToast(R.string.cant_add_more_than_20_file)
        }
    }

    /**
     * Three request codes are handled: 12345 is the doodle screen started by openDoodle, 233
     * carries SELECTED_PHOTOS and 234 carries SELECTED_DOCS. Any other code gets only the super
     * call.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            12345 -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val fileList = data.getParcelableArrayListExtra<SelectedFile>("EDITED_IMAGE_PATHS")
                    val isMoreImagesRequest = data.getBooleanExtra("IS_MORE_IMAGES_REQUEST", false)

                    // The doodle screen asked for more images. With both permissions, the photo
                    // picker reopens with the doodle's files preselected; otherwise the
                    // camera-storage request is sent, and a grant then goes to openCameraPicker.
                    if (isMoreImagesRequest) {
                        if (isPermissionGranted(android.Manifest.permission.CAMERA) && isPermissionGranted(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            val alreadySelectedUris = ArrayList<Uri>()
                            fileList?.forEach { file ->
                                file.uri?.let { uri ->
                                    alreadySelectedUris.add(uri)
                                }
                            }

                            // Clamped at zero, e.g. 23 items give −3 and the picker gets 0.
                            val maxItemsToShowInDoodleUi = 20 - answersAdapter.getItemCount()

                            FilePickerBuilder.instance
                                .setMaxCount(if (maxItemsToShowInDoodleUi >= 0) maxItemsToShowInDoodleUi else 0)
                                .setActivityTheme(R.style.FilePickerTheme)
                                .enableCameraSupport(true)
                                .setSelectedFiles(alreadySelectedUris)
                                .sortDocumentsBy(SortingTypes.NONE)
                                .pickPhoto(this)
                        }else{
                            requestPermissions(
                                PermissionRequest.CameraStoragePermissionRequest(
                                    1014,
                                    presenter.getPermissions(
                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        android.Manifest.permission.CAMERA
                                    )
                                )
                            )
                        }
                    } else {
                        // Each edited file becomes an image attachment built from its path; this
                        // is the only place picked photos join imageAttachments.
                        fileList?.forEach { file ->
                            val attachment =
                                FileUtils2.toAttachment(file.path.toString(), this)
                            imageAttachments.add(attachment)
                        }
                    }
                    // Runs in both branches, so the list and its count are redrawn either way.
                    refreshAnswersAdapter()
                }
            }

            233 -> {
                val alreadySelectedUris =
                    data?.getParcelableArrayListExtra<Uri?>("SELECTED_PHOTOS")
                // Needs RESULT_OK and at least one URI; a cancelled or empty pick leaves every
                // list unchanged.
                if (resultCode == Activity.RESULT_OK && !alreadySelectedUris.isNullOrEmpty()) {
                    val pickedImages =
                        data.getParcelableArrayListExtra<Uri?>("SELECTED_PHOTOS")
                    val pickedImagesFileTypesUris = HashSet<Uri>()

                    // Keeps only URIs whose resolved path has an image extension. The HashSet
                    // drops repeated URIs.
                    pickedImages?.forEach { uri ->
                        val path = FileUtils2.resolveUriPath(this, uri.toString())
                        val fileType = presenter.getFileExtension(path)
                        if (FileUtils2.isImage(fileType)) pickedImagesFileTypesUris.add(uri)
                    }

                    // Skip images that are already attached
                    imageAttachments.filter { PathHelper.isImagePath(it.localPath) }.forEach {
                        if (pickedImagesFileTypesUris.contains(it.pathUri))
                            pickedImagesFileTypesUris.remove(it.pathUri)
                    }

                    // The remaining URIs are resolved to absolute paths and paired with their URI
                    // for the doodle screen; they become attachments only when it returns under
                    // 12345.
                    val pickedImagesList = ArrayList<SelectedFile>()
                    pickedImagesFileTypesUris.forEach { uri ->
                        val imagePath = FileUtils2.resolveUriPath(this, uri.toString())
                        val fileObject = File(imagePath)
                        pickedImagesList.add(SelectedFile(fileObject.absolutePath, uri))
                    }
                    openDoodle(pickedImagesList)
                }
            }

            234 -> {
                // Unlike photos, documents go straight into docAttachments with no edit step.
                val alreadySelectedUris = data?.getParcelableArrayListExtra<Uri>("SELECTED_DOCS")
                if (resultCode == Activity.RESULT_OK && !alreadySelectedUris.isNullOrEmpty()) {
                    val pickedDocs = data.getParcelableArrayListExtra<Uri>("SELECTED_DOCS")

                    val pickedDocsFileUris = HashSet<Uri>()
                    // Keeps only URIs whose resolved path has a document extension.
                    pickedDocs?.forEach { uri ->
                        val path = FileUtils2.resolveUriPath(this, uri.toString())
                        val fileType = presenter.getFileExtension(path)
                        if (FileUtils2.isDocument(fileType)) pickedDocsFileUris.add(uri)
                    }

                    // Keep docs that are still picked, drop the ones no longer picked
                    val attachmentsToBeRemoved = ArrayList<Attachment>()
                    // Syncs with the picker's result: with A and B held and B and C picked, A is
                    // removed, B is kept and C is added. Entries with an empty localPath are left
                    // alone.
                    docAttachments.forEach {
                        if (!TextUtils.isEmpty(it.localPath)) {
                            if (pickedDocsFileUris.contains(it.pathUri))
                                pickedDocsFileUris.remove(it.pathUri)
                            else attachmentsToBeRemoved.add(it)
                        }
                    }

                    docAttachments.removeAll(attachmentsToBeRemoved)

                    // New documents are built from the URI string, while images are built from the
                    // file path.
                    pickedDocsFileUris.forEach { uri ->
                        val attachment = FileUtils2.toAttachment(uri.toString(), this)
                        docAttachments.add(attachment)
                    }

                    refreshAnswersAdapter()
                }
            }
        }
    }

    @Synchronized
    private fun validateAndUploadFiles() {
        val pendingFilesList = getPendingFilePaths()

        if (pendingFilesList.size > 0) {
            val isFilesValid = areFilesValid(pendingFilesList)
            val totalPendingFilesCount = pendingFilesList.size
            if (isFilesValid) {
                AttachmentUploadDialog(
                    this,
                    pendingFilesList,
                    presenter.getDataManager(),
                    object :
                        AttachmentUploadDialog.AttachmentUploadCallback {
                        override fun onUploadComplete(attachmentsArray: ArrayList<Attachment>) {
                            val totalFailedAttachmentsCount =
                                handleUploadedAttachments(attachmentsArray)
                            if (totalFailedAttachmentsCount > 0) {
                                // Compares against the number sent, e.g. 3 of 3 failing picks the
                                // all-failed message, while 1 of 3 shows the count.
                                val isAllFilesFailedToUpload =
                                    (totalFailedAttachmentsCount == totalPendingFilesCount)
                                showUploadFailedDialog(
                                    totalFailedAttachmentsCount,
                                    isAllFilesFailedToUpload
                                )
                                unlockSubmit()
                            } else {
                                submitHomework()
                            }
                        }

                        override fun onCancelled() {
                            unlockSubmit()
                            showToast(R.string.attachment_upload_cancelled)
                        }
                    }, false
                ).show()
            } else {
                showToast(R.string.file_should_be_1kb_40mb)
                unlockSubmit()
            }
        } else {
            submitHomework()
        }
    }

    /**
     * The retry path from showUploadFailedDialog. It re-sends only the files still without a URL,
     * skips the size check and always reports failures as partial.
     */
    @Synchronized
    private fun uploadLocalFiles() {
        val pendingFilesList = getPendingFilePaths()

        if (pendingFilesList.size > 0) {
            AttachmentUploadDialog(
                this, pendingFilesList, presenter.getDataManager(),
                object : AttachmentUploadDialog.AttachmentUploadCallback {
                    override fun onUploadComplete(attachmentsArray: ArrayList<Attachment>) {
                        val totalFailedAttachmentsCount = handleUploadedAttachments(attachmentsArray)
                        if (totalFailedAttachmentsCount > 0) {
                            showUploadFailedDialog(totalFailedAttachmentsCount, false)
                            unlockSubmit()
                        } else {
                            submitHomework()
                        }
                    }

                    override fun onCancelled() {
                        showToast(R.string.attachment_upload_cancelled)
                        unlockSubmit()
                    }
                }, false
            ).show()
        } else {
            submitHomework()
        }
    }


    /**
     * A partial failure builds the message from the count followed by the string, e.g. "2" plus
     * the failed text. Try again locks the button again before retrying; dismissing does nothing
     * more, because the callers already unlocked.
     */
    private fun showUploadFailedDialog(filesCount: Int, isAllFilesFailedToUpload: Boolean) {
        val message = if (isAllFilesFailedToUpload) {
            getString(R.string.selected_files_failed_to_upload)
        } else {
            filesCount.toString() + getString(R.string.x_files_failed_to_upload)
        }
        ConfirmDialog(
            this,
            3,
            R.drawable.ic_error,
            getString(R.string.failed_to_upload),
            message,
            getString(R.string.try_again_caps),
            object : ConfirmDialog.ConfirmDialogListener {
                override fun onPositiveClick(source: Int) {
                    disableSubmit()
                    uploadLocalFiles()
                }

                override fun onNegativeClick(source: Int) {}
            },
            true,
            getString(R.string.dismiss),
            true
        ).show()
    }

    /**
     * Same type order as getAllAttachments: images, audio, documents.
     */
    private fun getPendingFilePaths(): ArrayList<String> {
        val localList = ArrayList<String>().apply {
            addAll(getUnuploadedAttachments(imageAttachments))
            addAll(getUnuploadedAttachments(audioAttachments))
            addAll(getUnuploadedAttachments(docAttachments))
        }
        return localList
    }

    /**
     * Stops at the first existing file of invalid size. A path with no file on disk passes the
     * check.
     */
    private fun areFilesValid(pendingFilesList: ArrayList<String>): Boolean {
        for (filePath in pendingFilesList) {
            val file = File(filePath)
            if (file.exists() && !FileUtils.isValidFileSize(file)) {
                return false
            }
        }
        return true
    }

    /**
     * An id other than -1 marks a server answer: it moves to removedAttachments for the resubmit.
     * An id of -1 removes the item from whichever local list holds it, checking documents, then
     * images, then audio. The label subtracts one from the adapter count, e.g. 4 shows 3 and 1
     * shows 0.
     */
    override fun removeAttachment(attachment: Attachment) {
        if (attachment.id != -1) {
            removedAttachments.add(attachment)
            answerAttachments.remove(attachment)
        } else {
            if (docAttachments.contains(attachment)) {
                docAttachments.remove(attachment)
            } else if (imageAttachments.contains(attachment)) {
                imageAttachments.remove(attachment)
            } else {
                audioAttachments.remove(attachment)
            }
        }

        if (answersAdapter.getItemCount() > 1) {
            binding.tvYourAnswer.text = getString(R.string.label_Your_Answer, answersAdapter.getItemCount() - 1)
        } else {
            binding.tvYourAnswer.text = getString(R.string.label_Your_Answer, 0)
        }
    }

    /**
     * Returns under request code 12345, handled in onActivityResult.
     */
    private fun openDoodle(fileList: ArrayList<SelectedFile>?) {
        val intent = Intent(this, DoodleActivity::class.java)
        intent.putParcelableArrayListExtra("FILE_PATHS_LIST", fileList)
        startActivityForResult(intent, 12345)
    }

    /**
     * The toolbar back arrow behaves like the system back action.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Rebuilt from scratch on every call, so the four lists are the single source; display order
     * is server answers, documents, images, audio.
     */
    private fun refreshAnswersAdapter() {
        answersAdapter.clearItems()
        answersAdapter.addItems(answerAttachments)
        answersAdapter.addItems(docAttachments)
        answersAdapter.addItems(imageAttachments)
        answersAdapter.addItems(audioAttachments)
        binding.tvYourAnswer.text = getString(R.string.label_Your_Answer, answersAdapter.getItemCount())
    }

    /**
     * The presenter is missing when onCreate finished early, so it is detached only if injection
     * happened.
     */
    override fun onDestroy() {
        if (::presenter.isInitialized) presenter.onDetach()
        super.onDestroy()
    }

    /**
     * Matches by localPath, replacing the first adapter row with the upload result, then updates
     * the typed list so both views agree.
     */
    private fun updateAttachmentInList(attachment: Attachment) {
        val adapterList = answersAdapter.getItems()
        for ((index, it) in adapterList.withIndex()) {
            if (it.localPath == attachment.localPath) {
                answersAdapter.updateItem(index, attachment)
                break
            }
        }
        replaceAttachment(attachment)
    }

    /**
     * Hold to record: pressing starts the recorder and releasing stops it. A new dialog is created
     * on every call.
     */
    private fun showAudioRecordDialog() {
        var recordDialog = Dialog(this)
        recordDialog.setContentView(R.layout.layout_dialog_audio_record)

        voiceAnimationView = recordDialog.findViewById(R.id.lavVoice)

        val btnStartStopRecording = recordDialog.findViewById<Button>(R.id.btnStartStopRecording)!!
        // Returning true for down and up consumes both, so the button never also sees a normal
        // click.
        btnStartStopRecording.setOnTouchListener { _, motionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    startRecording()
                    true
                }

                // Stops only if recording actually started; after a failed start the dialog stays
                // open.
                MotionEvent.ACTION_UP -> {
                    if (isRecording) {
                        if (recordDialog.isShowing)
                            recordDialog.dismiss()
                        stopRecording()
                    }
                    true
                }

                else -> false
            }
        }

        recordDialog.show()
    }

    /**
     * When AudioStorage cannot create a file, nothing happens and no message shows.
     */
    private fun startRecording() {
        val audioFile = AudioStorage.createAudioFile(this)

        if (audioFile != null) {
            mediaRecorder = MediaRecorder()
            mediaRecorder?.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setOutputFile(audioFile.path)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioChannels(1)
                // 300000 ms caps a recording at five minutes; the audio is mono AAC in an MPEG-4
                // container at 16 kbps and 48 kHz.
                setMaxDuration(300000)
                setAudioEncodingBitRate(16 * 1000)
                setAudioSamplingRate(48 * 1000)
                // MediaRecorder requires prepare before start; either can throw, and the catch
                // reports the failure without setting isRecording.
                try {
                    prepare()
                    start()
                    // The start time, the flag and the attachment are set only after start
                    // succeeds, so a failed start never adds a file.
                    recordingStartTime = System.currentTimeMillis()
                    isRecording = true

                    recordedAttachment = Attachment().apply {
                        localPath = audioFile.path
                    }
                    voiceAnimationView?.playAnimation()
                    val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                    // The one-shot effect needs API 26. An amplitude of -1 is
                    // VibrationEffect.DEFAULT_AMPLITUDE.
                    if (Build.VERSION.SDK_INT >= 26) {
                        vibrator.vibrate(VibrationEffect.createOneShot(100, -1))
                    } else {
                        //deprecated in API 26
                        vibrator.vibrate(100)
                    }

                    showToast(R.string.recording_started)
                } catch (e: Exception) {
                    showToast(R.string.recording_failed)
                    Log.e("AUDIO", "prepare() failed ${e.message}")
                }
            }
        }
    }

    /**
     * Public and called when the button is released. The flag drops first, then the animation
     * stops and the device vibrates before the recorder is stopped.
     */
    fun stopRecording() {
        isRecording = false
        voiceAnimationView?.cancelAnimation()
        val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        vibrator.vibrate(100)

        // stop() throws if the recorder never produced data, for example on a very quick release;
        // the catch keeps the activity alive, and the recorder is released either way.
        try {
            mediaRecorder?.stop()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            mediaRecorder?.release()
            mediaRecorder = null
        }

        // A press released within one second, e.g. after 800 ms, shows a toast and discards the
        // attachment, so nothing is added.
        if ((System.currentTimeMillis() - recordingStartTime) <= 1000) {
            showToast(R.string.recording_too_short)
            recordedAttachment = null
        }

        // A kept recording joins audioAttachments and shows in the answer list at once, still to
        // be uploaded on submit.
        recordedAttachment?.let {
            audioAttachments.add(it)
            refreshAnswersAdapter()
            showToast(R.string.recording_completed)
        }
    }
}

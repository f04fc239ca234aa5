/*
 * Lets a student collect answer-sheet images and PDF files, upload those not yet uploaded, and
 * then submit the whole list for a subjective test. Files come from three sources chosen in
 * UploadImageBottomSheet: the camera, the photo picker or the PDF picker. Each source is gated by
 * a permission check, and handlePermissionResult runs the chosen action once that check is
 * answered. Every source lands in onActivityResult, which appends to the shared attachments list,
 * pushes the list to AttachmentAdapter and recomputes the count label and the add and limit
 * buttons against maxFiles. Submitting runs AttachmentUploadDialog over the pending local paths,
 * then either offers a retry dialog or passes the list to SubjectiveTestViewModel.
 */
package co.valmera.app.ui.common.videostore.subjectiveTest

import android.Manifest.permission.CAMERA
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.tests.subjectiveTest.SubjectiveTestMetaData
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.Resource
import com.google.gson.Gson
import databinding.ActivityUploadAnswerSheetBinding
import dialog.ConfirmDialog
import droidninja.filepicker.FilePickerBuilder
import droidninja.filepicker.models.sort.SortingTypes
import extensions.isLimitReached
import extensions.toVisibility
import co.valmera.app.ui.base.ResourceState
import upload.AttachmentUploadDialog
import utils.AttachmentUtils
import utils.DateTimeUtil
import utilities.DeeplinkNavigator
import utils.FileUtils
import utils.PermissionUseCase
import viewmodel.SubjectiveTestViewModel
import java.io.File
import java.util.Calendar

/**
 * Hosts the screen and receives the bottom sheet's camera, gallery and document clicks through
 * UploadImageBottomSheet.Listener.
 */
class UploadAnswerSheetActivity : BaseActivity(), UploadImageBottomSheet.Listener {

    companion object {
        /**
         * Intent extra keys. Both values are read as strings, and the MAX_LIMIT value must parse
         * as a decimal integer.
         */
        const val MAX_LIMIT = "FILES_COUNT"
        const val TEST_DETAILS = "TEST_DETAILS"
        /**
         * Cap on attachments used when the MAX_LIMIT extra is absent.
         */
        private const val MAX_ATTACHMENTS_LIMIT = 30
        /**
         * Request ids passed with permission requests; REQUEST_CAMERA is also the camera intent's
         * request code.
         */
        private const val REQUEST_IMAGES = 1017
        private const val REQUEST_DOCUMENTS = 1018
        private const val REQUEST_CAMERA = 1020
        // Request codes and result keys returned by the file picker
        private const val REQUEST_PICK_PHOTOS = 233
        private const val REQUEST_PICK_DOCS = 234
        private const val KEY_SELECTED_PHOTOS = "SELECTED_PHOTOS"
        private const val KEY_SELECTED_DOCS = "SELECTED_DOCS"
    }

    private var binding: ActivityUploadAnswerSheetBinding? = null
    private lateinit var viewModel: SubjectiveTestViewModel
    /**
     * Parsed from the TEST_DETAILS JSON. It stays null when the extra is missing, and
     * submitToViewModel then does nothing.
     */
    private var testMetaData: SubjectiveTestMetaData? = null
    /**
     * Shared list edited by the pickers, the camera and removals; the adapter receives it after
     * each change.
     */
    private val attachments = arrayListOf<Attachment>()
    private var attachmentAdapter: AttachmentAdapter? = null
    /**
     * Written by capturePhoto and read back in onActivityResult. Above API 29 only capturedUri is
     * set; at or below it, both are set.
     */
    private var capturedUri: Uri? = null
    private var capturedFile: File? = null
    /**
     * Upper bound on attachments. It sets the picker's max count and decides whether addButton or
     * maxFilesButton is shown.
     */
    private var maxFiles = MAX_ATTACHMENTS_LIMIT

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityUploadAnswerSheetBinding.inflate(layoutInflater)
        setContentView(binding!!.root)
        viewModel = ViewModelProvider(this, vmFactory).get(SubjectiveTestViewModel::class.java)
        initialize()
    }

    /**
     * Extras are read first so that maxFiles already holds the intent value when showUploadSheet
     * passes it to the bottom sheet.
     */
    private fun initialize() {
        readIntentExtras()
        injectDependencies()
        setupToolbar()
        observeDeeplink()
        showUploadSheet()
        setupViews()
    }

    private fun readIntentExtras() {
        // A missing extra falls back to 30 and "12" gives 12, while a non-numeric string makes
        // toInt throw NumberFormatException.
        maxFiles = intent.getStringExtra(MAX_LIMIT)?.toInt() ?: MAX_ATTACHMENTS_LIMIT
        intent.getStringExtra(TEST_DETAILS)?.let {
            testMetaData = Gson().fromJson(it, SubjectiveTestMetaData::class.java)
        }
    }

    private fun injectDependencies() {
        activityComponent.inject(this)
    }

    private fun setupToolbar() {
        binding!!.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding!!.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.back_to_question_paper)
        binding!!.toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    private fun observeDeeplink() {
        // Only LOADING, ERROR and SUCCESS react; a SUCCESS with null data just hides the progress.
        val deeplinkLiveData = viewModel.deeplinkResult()

        deeplinkLiveData.observe(this, Observer<Resource<DeeplinkModel>> { resourceState ->
            when (resourceState.status) {
                ResourceState.LOADING -> {
                    showProgress()
                }

                ResourceState.ERROR -> {
                    hideProgress()
                }

                ResourceState.SUCCESS -> {
                    hideProgress()
                    resourceState.data?.let {
                        DeeplinkNavigator.navigate(this, it, viewModel.getUserSession().type)
                    }
                }

                else -> {
                }
            }
        })
    }

    private fun showUploadSheet() {
        // The sheet gets maxFiles and this activity as its listener, so its choices come back
        // through onCameraClicked, onGalleryClicked and onDocumentsClicked.
        val sheet = UploadImageBottomSheet.newInstance(maxFiles)
        sheet.setListener(this)
        sheet.show(supportFragmentManager, "UploadImageBottomSheet")
    }

    /**
     * Non-null accessor for the binding; calling it after onDestroy has cleared binding throws
     * NullPointerException.
     */
    private fun getBinding(): ActivityUploadAnswerSheetBinding {
        return binding!!
    }

    override fun onCameraClicked() {
        // Both permissions must already be granted. Otherwise a CameraRequest is raised, and
        // handlePermissionResult maps that type back to capturePhoto.
        if (isPermissionGranted(WRITE_EXTERNAL_STORAGE) && isPermissionGranted(CAMERA)
        ) {
            capturePhoto()
        } else {
            requestPermissions(
                PermissionUseCase.CameraRequest(
                    requestId = REQUEST_CAMERA,
                    items = viewModel.buildPermissionRequests(
                        WRITE_EXTERNAL_STORAGE,
                        CAMERA
                    )
                )
            )
        }
    }

    private fun capturePhoto() {
        val now = Calendar.getInstance().time
        val photoFileName = String.format(
            getString(R.string.comma_separated_full_date_time),
            DateTimeUtil.format(now, DateTimeUtil.DATE_PATTERN),
            DateTimeUtil.format(now, DateTimeUtil.TIME_PATTERN)
        )

        // The storage target depends on the API level. At API 29 (Q) and below, the photo goes to
        // a file in the external storage root, shared through FileProvider. From API 30, a new
        // MediaStore image row is inserted and its content URI is used instead.
        capturedFile = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
            File(Environment.getExternalStorageDirectory(), "SubTest $photoFileName.png")
        else null
        capturedUri = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            val contentResolver = this.contentResolver
            val cv = ContentValues()
            cv.put(MediaStore.Images.Media.DISPLAY_NAME, photoFileName)
            cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            // insert may return null; EXTRA_OUTPUT is then null, and onActivityResult ignores the
            // camera result because capturedUri is null.
            contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv)
        } else {
            capturedFile?.let {
                FileProvider.getUriForFile(
                    this, resources.getString(R.string.valmera_provider_authority), it
                )
            }
        }
        val camIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The read and write grant flags let the camera app write into the FileProvider or
        // MediaStore URI passed as EXTRA_OUTPUT.
        camIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        camIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        camIntent.putExtra(MediaStore.EXTRA_OUTPUT, capturedUri)
        startActivityForResult(camIntent, REQUEST_CAMERA)
    }

    override fun handlePermissionResult(permissionUseCase: PermissionUseCase) {
        // Runs the action tied to the request's PermissionUseCase type; any other type only shows
        // the permission-required toast.
        super.handlePermissionResult(permissionUseCase)
        when (permissionUseCase) {
            is PermissionUseCase.PhotosRequest -> pickPhotos()
            is PermissionUseCase.CameraRequest -> capturePhoto()
            is PermissionUseCase.DocumentsRequest -> pickDocuments()
            else -> showToast(getString(R.string.camera_storage_permission_required))
        }
    }

    override fun onDocumentsClicked() {
        // Documents need only storage permission, and a DocumentsRequest routes back to
        // pickDocuments.
        if (isPermissionGranted(
                WRITE_EXTERNAL_STORAGE
            )
        ) {
            pickDocuments()
        } else {
            requestPermissions(
                PermissionUseCase.DocumentsRequest(
                    requestId = REQUEST_DOCUMENTS,
                    items = viewModel.buildPermissionRequests(
                        WRITE_EXTERNAL_STORAGE
                    )
                )
            )
        }
    }

    override fun onGalleryClicked() {
        hideKeyboard()
        // The gallery's permission request also names CAMERA, and a PhotosRequest routes back to
        // pickPhotos.
        if (isPermissionGranted(WRITE_EXTERNAL_STORAGE)
        ) {
            pickPhotos()
        } else {
            requestPermissions(
                PermissionUseCase.PhotosRequest(
                    requestId = REQUEST_IMAGES,
                    items = viewModel.buildPermissionRequests(
                        WRITE_EXTERNAL_STORAGE,
                        CAMERA
                    )
                )
            )
        }
    }

    /**
     * The adapter starts empty and is filled later through updateAttachments with the shared list.
     */
    private fun setupRecycler() {
        binding!!.recyclerView.setHasFixedSize(true)
        binding!!.recyclerView.layoutManager = LinearLayoutManager(this)
        attachmentAdapter = AttachmentAdapter(arrayListOf())
        binding!!.recyclerView.adapter = attachmentAdapter

        attachmentAdapter?.setAttachmentListener(object : AttachmentAdapter.AttachmentListener {
            // A removal always frees a slot, so the add button is shown again and the limit button
            // hidden before the list and count change.
            override fun onAttachmentRemoved(attachment: Attachment) {
                getBinding().addButton.visibility = View.VISIBLE
                getBinding().maxFilesButton.visibility = View.GONE
                if (attachments.size == 0) {
                    getBinding().emptyText.visibility = View.VISIBLE
                }
                attachments.let {
                    if (it.isNotEmpty()) {
                        it.remove(attachment)
                        attachmentAdapter?.notifyDataSetChanged()
                    }
                }
                // The plural resource takes the size both as quantity and as format argument; for
                // example, a size of 1 selects the singular form showing 1.
                getBinding().countText.text = resources.getQuantityString(
                    R.plurals.x_answer_sheet, attachments.size, attachments.size
                )
                updateButtonBackground()
            }

            override fun onRefreshRequested() {
                // Called by the adapter. It sets the adapter's storage flag from the current
                // permission and, when the permission is missing, raises a PhotosRequest that
                // handlePermissionResult turns into pickPhotos.
                refreshUploadState()
            }
        })
    }

    private fun refreshUploadState() {
        if (isPermissionGranted(WRITE_EXTERNAL_STORAGE)
        ) {
            attachmentAdapter?.setStorageGranted(true)
        } else {
            attachmentAdapter?.setStorageGranted(false)
            requestPermissions(
                PermissionUseCase.PhotosRequest(
                    requestId = REQUEST_IMAGES, items = viewModel.buildPermissionRequests(
                        WRITE_EXTERNAL_STORAGE, CAMERA
                    )
                )
            )
        }
    }

    /**
     * Each of the three branches can append to attachments. After the when, the count label and
     * buttons are recomputed for every request code, including results that added nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            REQUEST_CAMERA -> {
                if (resultCode == RESULT_OK && capturedUri != null) {
                    // Above API 29 the MediaStore content URI is kept; otherwise a file URI of
                    // capturedFile is built, so the stored string form differs by platform.
                    val attachmentUri = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                        capturedUri
                    } else {
                        capturedFile?.let { Uri.fromFile(it) }
                    }
                    getBinding().addButton.visibility =
                        (!isLimitReached(attachments.size, maxFiles)).toVisibility()
                    updateButtonBackground()
                    attachments.add(
                        AttachmentUtils.createAttachment(
                            attachmentUri.toString(),
                            this
                        )
                    )
                    getBinding().emptyText.visibility = View.GONE
                    attachmentAdapter?.updateAttachments(attachments)
                }
            }

            REQUEST_PICK_DOCS -> {
                when (resultCode) {
                    RESULT_OK -> {
                        data?.let {
                            // Only a non-empty list of picked URIs is merged; a RESULT_OK with no
                            // selection leaves attachments unchanged.
                            if (it.getParcelableArrayListExtra<Uri>(KEY_SELECTED_DOCS)?.isNotEmpty() == true) {
                                addPickedUris(
                                    it.getParcelableArrayListExtra(KEY_SELECTED_DOCS),
                                    attachments
                                )
                            }
                        }
                    }
                }
            }

            REQUEST_PICK_PHOTOS -> {
                when (resultCode) {
                    RESULT_OK -> {
                        data?.let {
                            if (it.getParcelableArrayListExtra<Uri>(KEY_SELECTED_PHOTOS)?.isNotEmpty() == true) {
                                addPickedUris(
                                    it.getParcelableArrayListExtra(KEY_SELECTED_PHOTOS),
                                    attachments
                                )
                            }
                        }
                    }
                }
            }
        }
        binding!!.countText.text = resources.getQuantityString(
            R.plurals.x_answer_sheet, attachments.size, attachments.size
        )
        // With maxFiles 30, reaching 30 attachments shows maxFilesButton and hides addButton; at
        // 29 it is the reverse.
        binding!!.maxFilesButton.visibility = (attachments.size >= maxFiles).toVisibility()
        binding!!.addButton.visibility = (attachments.size < maxFiles).toVisibility()

        updateButtonBackground()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the view binding; later getBinding or binding!! calls throw.
        binding = null
    }

    /**
     * Matches by localPath and refreshes every matching index, not just the first, so duplicate
     * paths all receive the new item.
     */
    private fun refreshAttachmentItem(attachment: Attachment) {
        for ((idx, oldItem) in attachments.withIndex()) {
            if (oldItem.localPath == attachment.localPath) {
                attachmentAdapter?.refreshItem(idx, attachment)
            }
        }
    }

    /**
     * Wires the buttons. primaryView and secondaryView act as a toggle that swaps the two views
     * and shows or hides the recycler with them.
     */
    private fun setupViews() {
        setupRecycler()

        getBinding().addButton.setOnClickListener {
            showUploadSheet()
        }

        // Starts at zero because attachments stays empty until a result arrives.
        getBinding().countText.text = resources.getQuantityString(
            R.plurals.x_answer_sheet, 0, 0
        )

        getBinding().secondaryView.setOnClickListener {
            getBinding().primaryView.visibility = View.VISIBLE
            getBinding().secondaryView.visibility = View.GONE
            getBinding().recyclerView.visibility = View.GONE
        }

        getBinding().primaryView.setOnClickListener {
            getBinding().primaryView.visibility = View.GONE
            getBinding().secondaryView.visibility = View.VISIBLE
            getBinding().recyclerView.visibility = View.VISIBLE
        }

        getBinding().submitButton.setOnClickListener {
            startUploadFlow()
        }

        getBinding().maxFilesButton.setOnClickListener {
            showMessage(getString(R.string.max_x_files_can_be_added, maxFiles))
        }
    }

    /**
     * Works on a copy of attachments, then keeps only the entries whose url is blank.
     */
    private fun getLocalAttachmentPaths(): ArrayList<String> {
        val localAttachments = arrayListOf<Attachment>()
        if (attachments.isNotEmpty()) {
            localAttachments.addAll(attachments)
        }
        return collectLocalPaths(localAttachments)
    }

    /**
     * There are three outcomes. If some attachments lack a url, their files are size-checked and
     * uploaded. If every attachment has a url, the list is submitted directly. If the list is
     * empty, nothing happens.
     */
    private fun startUploadFlow() {
        val localAttachmentsPaths = getLocalAttachmentPaths()
        if (localAttachmentsPaths.size > 0) {
            if (areFilesValid(localAttachmentsPaths)) {
                // The number of pending paths is compared with the countUploaded result to choose
                // the message. For example, 3 pending with a count of 3 gives isAllFailed true,
                // while a count of 1 gives the partial message.
                val totalFiles = localAttachmentsPaths.size

                AttachmentUploadDialog(
                    context = this,
                    attachments = localAttachmentsPaths,
                    apiService = viewModel.getApiService(),
                    callback = object : AttachmentUploadDialog.AttachmentUploadCallback {
                        override fun onCompleted(attachmentsArray: ArrayList<Attachment>) {
                            val uploadedAttachments = countUploaded(attachmentsArray)
                            if (uploadedAttachments > 0) {
                                if (uploadedAttachments == totalFiles) {
                                    showFailureDialog(uploadedAttachments, true)
                                } else {
                                    showFailureDialog(uploadedAttachments, false)
                                }

                            } else {
                                // A count of zero leads straight to submission with the full
                                // attachments list, not only the paths just sent.
                                submitToViewModel(attachments)
                            }
                        }

                        override fun onCancelled() {
                            showMessageRes(R.string.attachment_upload_cancelled)
                        }
                    },
                    showRemainingCount = false
                ).show()
            } else {
                showMessageRes(R.string.file_should_be_1kb_40mb)
            }
        } else if (attachments.isNotEmpty()) {
            submitToViewModel(attachments)
        }
    }

    /**
     * Rejects the batch as soon as one existing file fails FileUtils.isSizeValid; a path whose
     * file does not exist is not checked and does not block.
     */
    private fun areFilesValid(attachments: ArrayList<String>): Boolean {
        attachments.forEach {
            File(it).takeIf { f -> f.exists() && !FileUtils.isSizeValid(f) }?.let {
                return false
            }
        }
        return true
    }

    private fun showFailureDialog(uploadedAttachments: Int, isAllFailed: Boolean) {
        // isAllFailed picks the generic message. Otherwise the count is prefixed to the
        // x_files_failed_to_upload text, for example "2 " followed by that string.
        val message = if (isAllFailed) {
            getString(R.string.selected_files_failed_to_upload)
        } else {
            "$uploadedAttachments ${getString(R.string.x_files_failed_to_upload)}"
        }

        ConfirmDialog(
            this,
            3,
            R.drawable.ic_error,
            getString(R.string.failed_to_upload),
            message,
            getString(R.string.try_again_caps),
            object : ConfirmDialog.ConfirmDialogListener {
                override fun onPositiveClicked(dialogID: Int) {
                    // Try again reruns uploadPending, which re-reads the paths that still have no
                    // url; the negative button does nothing.
                    uploadPending()
                }

                override fun onNegativeClicked(dialogID: Int) {
                }
            },
            true,
            getString(R.string.dismiss),
            true
        ).show()
    }

    // Counts the attachments whose upload failed and refreshes each item in the list
    private fun countUploaded(attachments: java.util.ArrayList<Attachment>) = attachments.let { attachmentsList ->
        var uploadedAttachments = 0
        attachmentsList.forEach {
            // Only items whose isUploaded equals 2 add to the total, which callers pass to
            // showFailureDialog.
            if (it.isUploaded == 2) {
                uploadedAttachments += 1
            }
            refreshAttachmentItem(it)
        }
        uploadedAttachments
    }

    /**
     * Retry path. Unlike startUploadFlow, it skips the size check and always shows the partial
     * message for any nonzero count; with no pending paths it submits at once.
     */
    private fun uploadPending() {
        val localAttachmentsPaths = getLocalAttachmentPaths()
        if (localAttachmentsPaths.size > 0) {

            AttachmentUploadDialog(
                context = this,
                attachments = localAttachmentsPaths,
                apiService = viewModel.getApiService(),
                callback = object : AttachmentUploadDialog.AttachmentUploadCallback {
                    override fun onCompleted(attachmentsArray: ArrayList<Attachment>) {
                        val uploadedAttachments = countUploaded(attachmentsArray)
                        if (uploadedAttachments > 0) {
                            showFailureDialog(uploadedAttachments, false)
                        } else {
                            submitToViewModel(attachments)
                        }
                    }

                    override fun onCancelled() {
                        showMessageRes(R.string.attachment_upload_cancelled)
                    }
                },
                showRemainingCount = false
            ).show()
        } else {
            submitToViewModel(attachments)
        }
    }

    /**
     * The submit button gets the blue background whenever at least one attachment exists, and the
     * plain one when the list is empty.
     */
    private fun updateButtonBackground() {
        if (attachments.isNotEmpty()) {
            getBinding().submitButton.background =
                ResourcesCompat.getDrawable(resources, R.drawable.rounded_blue_corner_bg, null)
        } else {
            getBinding().submitButton.background =
                ResourcesCompat.getDrawable(resources, R.drawable.rounded_corner_bg, null)
        }
    }

    /**
     * An empty or whitespace-only url marks an attachment as pending, so its localPath is
     * collected. For example, urls "", "  " and a non-blank one yield two paths.
     */
    private fun collectLocalPaths(attachments: ArrayList<Attachment>): ArrayList<String> {
        val paths = arrayListOf<String>()
        attachments.forEach { attachment ->
            if (attachment.url.trim().isEmpty()) {
                paths.add(attachment.localPath)
            }
        }
        return paths
    }

    /**
     * Submission happens only when testMetaData exists and testId, studentTestId and contentId are
     * all non-null; otherwise nothing is sent.
     */
    private fun submitToViewModel(attachments: ArrayList<Attachment>) {
        testMetaData?.let {
            val testId = it.testId
            val studentTestId = it.studentTestId
            val contentId = it.contentId
            if (testId != null && studentTestId != null && contentId != null) {
                viewModel.submitAttachments(
                    attachments, testId, studentTestId, contentId
                )
            }
        }
    }

    private fun pickDocuments() {
        // The buttons are refreshed first, so the limit state shows even when the picker is not
        // opened.
        getBinding().addButton.visibility = (attachments.size < maxFiles).toVisibility()
        getBinding().maxFilesButton.visibility = (attachments.size >= maxFiles).toVisibility()

        if (attachments.size < maxFiles) {
            // Existing attachments are preselected, so the picker's result holds both old and new
            // choices, and addPickedUris strips out the old ones.
            val selectedUris = arrayListOf<Uri>().also { it.addAll(AttachmentUtils.toUriList(attachments)) }
            // Limited to files with the pdf extension, with the library's general document support
            // turned off, sorted by name and capped at maxFiles in total.
            FilePickerBuilder.instance
                .setMaxCount(maxFiles)
                .setSelectedFiles(selectedUris)
                .setActivityTheme(R.style.FilePickerTheme)
                .addFileSupport("PDF", arrayOf("pdf"))
                .enableDocSupport(false)
                .sortDocumentsBy(SortingTypes.NAME)
                .pickFile(this)
        }
    }

    private fun pickPhotos() {
        getBinding().addButton.visibility = (attachments.size < maxFiles).toVisibility()
        getBinding().maxFilesButton.visibility = (attachments.size >= maxFiles).toVisibility()

        if (attachments.size < maxFiles) {
            val selectedUris = arrayListOf<Uri>().also { it.addAll(AttachmentUtils.toUriList(attachments)) }
            // Same limits and preselection as pickDocuments, but opens the photo picker with its
            // built-in camera enabled.
            FilePickerBuilder.instance
                .setMaxCount(maxFiles)
                .setSelectedFiles(selectedUris)
                .setActivityTheme(R.style.FilePickerTheme)
                .enableCameraSupport(true)
                .sortDocumentsBy(SortingTypes.NAME)
                .pickPhoto(this)
        }
    }

    /**
     * Merges picker output into attachments without duplicates. Picked URIs go into a set, any URI
     * already held by an attachment with a non-empty localPath is removed, and the rest become new
     * attachments. For example, picking [A, B] with A already attached adds only B. Because a
     * HashSet is used, new items are added in no fixed order.
     */
    private fun addPickedUris(selectedUris: ArrayList<Uri>?, attachments: ArrayList<Attachment>?) {
        val newUris = HashSet<Uri>()
        selectedUris?.forEach {
            newUris.add(it)
        }

        attachments?.forEach {
            if (it.localPath.isNotEmpty()) {
                if (newUris.contains(it.pathUri)) {
                    newUris.remove(it.pathUri)
                }
            }
        }
        newUris.forEach { uri ->
            attachments?.add(AttachmentUtils.createAttachment(uri.toString(), this))
        }
        // The adapter receives the whole list even when nothing new was added.
        attachments?.let {
            getBinding().emptyText.visibility = View.GONE
            attachmentAdapter?.updateAttachments(it)
        }
    }
}

/*
 * Collects a practice paper's PDF files, question count and two marks, checks them on Next and
 * hands them to the host activity through PracticePaperListener. The arguments choose the mode.
 * newInstance with the batch alone gives the create mode, whose Next ends in
 * uploadFilesAndContinue. The longer newInstance can set the update mode, whose fields are
 * prefilled and whose Next ends in onSaveClicked. Picked files arrive in onActivityResult and
 * upload states in updateAttachment; both change the attachments list, and showFiles rewrites the
 * file list from it.
 */
package practice

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.R
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.ui.base.BaseFragment
import constants.AppConstants
import databinding.FragmentPracticePaperBinding
import droidninja.filepicker.FilePickerBuilder
import utils.AttachmentUtils

/**
 * A practice test's question paper: its files (picked as documents), number of questions and
 * marks. Next hands them to the screen, which uploads the files and saves the test; on the update
 * screen the two marks are those of a correct and of a wrong answer.
 */
class PracticePaperFragment : BaseFragment() {

    /** The create screen (the first four and the upload) and the update screen (the rest). */
    interface PracticePaperListener {
        fun setAttachments(attachments: ArrayList<Attachment>)
        fun setNumberOfQuestions(questions: Int) {}
        fun setMinMarks(marks: Double) {}
        fun setPassMarks(marks: Double) {}
        fun uploadFilesAndContinue() {}
        fun setTotalQuestions(totalQuestions: Int) {}
        fun setCorrectMarks(correctMarks: Double) {}
        fun setIncorrectMarks(incorrectMarks: Double) {}
        fun onSaveClicked() {}
    }

    /**
     * Set in onCreateView and cleared in onDestroyView, so only code running between the two can
     * reach the views; showFiles skips the text while it is null.
     */
    private var binding: FragmentPracticePaperBinding? = null
    private var listener: PracticePaperListener? = null
    /**
     * Held by the fragment rather than the view, so picked files survive a recreated view;
     * setUpViews fills it from the arguments only while it is still empty.
     */
    private val attachments = ArrayList<Attachment>()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Null when the host activity does not implement the interface, and Next then does
        // nothing.
        listener = context as? PracticePaperListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentPracticePaperBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun setUpViews(view: View) {
        val binding = binding ?: return
        val args = arguments ?: Bundle()
        val isUpdate = args.getBoolean(ARG_UPDATE)
        if (attachments.isEmpty()) args.getParcelableArrayList<Attachment>(ARG_ATTACHMENTS)?.let { attachments.addAll(it) }
        if (isUpdate) {
            // In update mode a field is filled only when its value was set. The question count
            // must be above zero and each mark at least zero, since a missing mark reads as the
            // -1.0 default: 0.0 correct marks shows as 0.0, while -1.0 leaves the field empty. The
            // correct marks go in the min marks field and the incorrect marks in the pass marks
            // field.
            if (args.getInt(ARG_QUESTIONS) > 0) binding.etNumberOfQuestions.setText(args.getInt(ARG_QUESTIONS).toString())
            if (args.getDouble(ARG_CORRECT, -1.0) >= 0) binding.etMinMarks.setText(args.getDouble(ARG_CORRECT).toString())
            if (args.getDouble(ARG_INCORRECT, -1.0) >= 0) binding.etPassMarks.setText(args.getDouble(ARG_INCORRECT).toString())
        }
        showFiles()
        binding.btnAddFile.setOnClickListener {
            // MAX_FILES is the limit handed to the picker for one pick, and only PDF files are
            // offered; the result comes back through onActivityResult.
            FilePickerBuilder.instance
                .setMaxCount(MAX_FILES)
                .setActivityTheme(R.style.FilePickerTheme)
                .addFileSupport("PDF", arrayOf("pdf"))
                .enableDocSupport(false)
                .pickFile(requireActivity())
        }
        binding.btnNext.setOnClickListener {
            val listener = listener ?: return@setOnClickListener
            val questions = binding.etNumberOfQuestions.text.toString().trim().toIntOrNull()
            val firstMarks = binding.etMinMarks.text.toString().trim().toDoubleOrNull()
            val secondMarks = binding.etPassMarks.text.toString().trim().toDoubleOrNull()
            // The fields are checked in order, and only the first failing one gets an error. For
            // example, 10 questions, 4 and an empty second mark put the error on the pass marks
            // field. A question count of 0, or text that is not a whole number, counts as missing.
            when {
                questions == null || questions <= 0 -> binding.etNumberOfQuestions.error = getString(R.string.enter_number_of_questions)
                firstMarks == null -> binding.etMinMarks.error = getString(R.string.enter_marks)
                secondMarks == null -> binding.etPassMarks.error = getString(R.string.enter_marks)
                else -> {
                    // Files are checked only after every field is valid; an empty list shows a
                    // toast and nothing is sent to the host.
                    if (attachments.isEmpty()) {
                        showToast(R.string.please_add_question_paper)
                        return@setOnClickListener
                    }
                    // The attachments go to the host first in both modes, before the mode's
                    // numbers and its final call.
                    listener.setAttachments(attachments)
                    if (isUpdate) {
                        listener.setTotalQuestions(questions)
                        listener.setCorrectMarks(firstMarks)
                        listener.setIncorrectMarks(secondMarks)
                        listener.onSaveClicked()
                    } else {
                        listener.setNumberOfQuestions(questions)
                        listener.setMinMarks(firstMarks)
                        listener.setPassMarks(secondMarks)
                        listener.uploadFilesAndContinue()
                    }
                }
            }
        }
    }

    /** The documents picked (FilePickerBuilder's "SELECTED_DOCS"), which the screen hands on here. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // Any other request code, or a cancelled pick, leaves the list as it is.
        if (requestCode != FilePickerBuilder.REQUEST_CODE_DOC || resultCode != Activity.RESULT_OK) return
        // A picked document whose uri an attachment already has is not added again, so a file
        // picked twice is listed once.
        data?.getParcelableArrayListExtra<Uri>("SELECTED_DOCS")?.forEach { uri ->
            if (attachments.none { it.pathUri == uri }) attachments.add(AttachmentUtils.createAttachment(uri.toString(), requireContext()))
        }
        showFiles()
    }

    /** An attachment's upload state: the uploaded file takes the place of the picked one. */
    fun updateAttachment(attachment: Attachment) {
        // Matched by local path. A state other than uploaded, or a path not in the list, leaves
        // the list unchanged, though the file list is still redrawn.
        val index = attachments.indexOfFirst { it.localPath == attachment.localPath }
        if (index >= 0 && attachment.isUploaded == AppConstants.AttachmentStatus.UPLOADED.value) attachments[index] = attachment
        showFiles()
    }

    private fun showFiles() {
        // One line per file: its name, or its local path when it has no name.
        binding?.tvFiles?.text = attachments.joinToString("\n") { it.fileName ?: it.localPath }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    companion object {
        private const val MAX_FILES = 5
        private const val ARG_BATCH = "param_batch"
        private const val ARG_TEST = "param_test"
        private const val ARG_UPDATE = "param_is_update"
        private const val ARG_EDITABLE = "param_is_editable"
        private const val ARG_ATTACHMENTS = "param_attachments"
        private const val ARG_CORRECT = "param_correct_marks"
        private const val ARG_INCORRECT = "param_incorrect_marks"
        private const val ARG_QUESTIONS = "param_total_questions"

        @JvmStatic
        fun newInstance(batch: BatchBaseModel?) = PracticePaperFragment().apply {
            arguments = Bundle().apply { putParcelable(ARG_BATCH, batch) }
        }

        @JvmStatic
        fun newInstance(batch: BatchBaseModel?, test: TestBaseModel?, isUpdate: Boolean, isEditable: Int,
                        attachments: ArrayList<Attachment>?, correctMarks: Double, incorrectMarks: Double,
                        totalQuestions: Int) = PracticePaperFragment().apply {
            // Update mode when isUpdate is true. A negative mark leaves its field empty, and a
            // question total of 0 or less leaves the question field empty.
            arguments = Bundle().apply {
                putParcelable(ARG_BATCH, batch)
                putParcelable(ARG_TEST, test)
                putBoolean(ARG_UPDATE, isUpdate)
                putInt(ARG_EDITABLE, isEditable)
                putParcelableArrayList(ARG_ATTACHMENTS, attachments)
                putDouble(ARG_CORRECT, correctMarks)
                putDouble(ARG_INCORRECT, incorrectMarks)
                putInt(ARG_QUESTIONS, totalQuestions)
            }
        }
    }
}

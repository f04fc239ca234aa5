package co.valmera.app.ui.tutor.batchdetails.homework.createupdate.update

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.R
import co.valmera.app.data.model.homework.AssignmentDetail
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.attachment.AttachmentUploadService
import co.valmera.app.ui.tutor.batchdetails.homework.detail.AttachmentAdapter
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import databinding.ActivityEditHomeworkBinding
import droidninja.filepicker.FilePickerBuilder
import io.reactivex.disposables.CompositeDisposable
import utils.DateUtils
import utils.FileUtils2
import java.util.Calendar

/**
 * A homework's create and update screen: without PARAM_HOMEWORK_ID it creates one for the batch
 * PARAM_BATCH_CODE, else it loads that homework (topic, notes, due date, late submission, files)
 * to change. Save hands the homework and its new files to the upload service, which uploads the
 * files and sends it (API_CREATE_TUTOR_HW or API_UPDATE_HW), and returns RESULT_OK.
 */
class EditHomeworkActivity : BaseActivity() {

    private lateinit var binding: ActivityEditHomeworkBinding
    private lateinit var attachmentAdapter: AttachmentAdapter
    private val attachments = ArrayList<Attachment>()
    private val disposables = CompositeDisposable()
    private var homeworkId = 0
    private var batchCode: String? = null
    private var dueDate = -1L

    private val isEdit get() = intent.hasExtra("PARAM_HOMEWORK_ID")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEditHomeworkBinding.inflate(layoutInflater)
        setContentView(binding.root)
        homeworkId = intent.getIntExtra("PARAM_HOMEWORK_ID", 0)
        batchCode = intent.getStringExtra("PARAM_BATCH_CODE")
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(if (isEdit) R.string.homework_edit_title else R.string.homework_create_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The adapter removes a file from this same list when its remove button is tapped.
        attachmentAdapter = AttachmentAdapter(this, attachments, intent.getIntExtra("PARAM_BATCH_ID", 0).toString(), null)
        attachmentAdapter.setEditable(true)
        attachmentAdapter.setExpanded(true)
        binding.rvAttachments.layoutManager = LinearLayoutManager(this)
        binding.rvAttachments.adapter = attachmentAdapter
        binding.tvDueDate.setOnClickListener { pickDueDate() }
        binding.tvAddFiles.setOnClickListener {
            FilePickerBuilder.instance.setMaxCount(MAX_FILES).setActivityTheme(R.style.FilePickerTheme).pickFile(this)
        }
        binding.btnSave.setOnClickListener { save() }
        if (isEdit) loadHomework()
    }

    private fun loadHomework() {
        showLoading()
        disposables.add(dataManager.fetchAssignmentDetail(dataManager.getAccessToken(), homeworkId)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                hideLoading()
                response.data?.let { showHomework(it) }
            }, { throwable ->
                hideLoading()
                onError((throwable as? RetrofitException)?.errorMessage)
            }))
    }

    private fun showHomework(homework: AssignmentDetail) {
        binding.etTopic.setText(homework.topic)
        binding.etNotes.setText(homework.notes)
        binding.cbLateSubmission.isChecked = homework.lateSubmission == 1
        setDueDate(homework.submissionDate)
        attachmentAdapter.updateAnswers(homework.attachments.orEmpty())
    }

    private fun setDueDate(time: Long) {
        dueDate = time
        binding.tvDueDate.text = if (time == -1L) "" else DateUtils.formatDate(time)
    }

    /** The due date is the end of the day picked. */
    private fun pickDueDate() {
        val calendar = Calendar.getInstance()
        if (dueDate != -1L) calendar.timeInMillis = dueDate
        DatePickerDialog(this, { _, year, month, day ->
            calendar.set(year, month, day, 23, 59, 59)
            setDueDate(calendar.timeInMillis)
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
    }

    // 234: the document picker (any type of file)
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 234 && resultCode == Activity.RESULT_OK && data != null) {
            data.getParcelableArrayListExtra<Uri>("SELECTED_DOCS")?.forEach {
                attachments.add(FileUtils2.toAttachment(it.toString(), this))
            }
            attachmentAdapter.notifyDataSetChanged()
        }
    }

    private fun save() {
        val topic = binding.etTopic.text.toString().trim()
        if (topic.isEmpty()) {
            showMessageRes(R.string.homework_enter_topic)
            return
        }
        if (dueDate == -1L) {
            showMessageRes(R.string.homework_choose_due_date)
            return
        }
        val json = JsonObject().apply {
            if (isEdit) addProperty("homeworkId", homeworkId) else addProperty("batchCode", batchCode)
            addProperty("topic", topic)
            addProperty("notes", binding.etNotes.text.toString().trim())
            addProperty("submissionDate", dueDate)
            addProperty("lateSubmission", if (binding.cbLateSubmission.isChecked) 1 else 0)
            // The files kept; the upload service adds the new ones once they are uploaded.
            add("attachments", JsonArray().apply {
                attachments.filter { !it.url.isNullOrEmpty() }.forEach {
                    add(JsonObject().apply {
                        addProperty("format", it.format)
                        addProperty("public_id", it.public_id)
                        addProperty("url", it.url)
                        addProperty("fileName", it.fileName)
                    })
                }
            })
        }
        val newFiles = attachments.filter { it.url.isNullOrEmpty() }.map { it.localPath }
        val bundle = Bundle().apply {
            putStringArrayList("PARAM_PHOTOS", ArrayList(newFiles.filter { FileUtils2.isImage(it) }))
            putStringArrayList("PARAM_DOCS", ArrayList(newFiles.filterNot { FileUtils2.isImage(it) }))
            putString("PARAM_NOTIF_TITLE", getString(R.string.homework_sending))
            putString("PARAM_API_TAG", if (isEdit) "API_UPDATE_HW" else "API_CREATE_TUTOR_HW")
            putString("PARAM_JSON_OBJECT", json.toString())
        }
        startService(Intent(this, AttachmentUploadService::class.java).putExtra("PARAM_BUNDLE", bundle))
        showToastRes(R.string.homework_sending)
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    companion object {
        private const val MAX_FILES = 20
    }
}

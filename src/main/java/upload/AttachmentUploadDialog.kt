package upload

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import api.ApiService
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.s3Upload.UploadResponseModel
import databinding.DialogAttachmentUploadBinding
import listeners.S3UploadListener
import helpers.DateFormatter
import utils.FileUtils2
import utils.S3Uploader
import java.io.File

/**
 * Uploads local files one after another (a signed upload url from the backend, then the bytes to
 * it) while it shows their progress, then hands back one attachment for each path: its localPath,
 * and isUploaded 1 with the stored url, or 2 when that file failed. Cancel stops after the file
 * being sent.
 */
class AttachmentUploadDialog @JvmOverloads constructor(
    context: Context,
    private val attachments: ArrayList<String>,
    private val apiService: ApiService,
    private val callback: AttachmentUploadCallback,
    private val cancelable: Boolean = true,
    /** Whether the progress names the total too ("2 / 5") or only the files done. */
    private val showRemainingCount: Boolean = true
) : Dialog(context) {

    /** The screen that waits for the uploads (its code names the result in three ways). */
    interface AttachmentUploadCallback {
        fun onUploadComplete(attachmentsArray: ArrayList<Attachment>) = onUploaded(attachmentsArray)
        fun onUploaded(attachmentsArray: ArrayList<Attachment>) = onCompleted(attachmentsArray)
        fun onCompleted(attachmentsArray: ArrayList<Attachment>) = onUploadFinished(attachmentsArray)
        fun onUploadFinished(attachmentsArray: ArrayList<Attachment>) {}
        fun onCancelled() = onCancel()
        fun onCancel() {}
    }

    private lateinit var binding: DialogAttachmentUploadBinding
    @Volatile
    private var cancelled = false
    private val main = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DialogAttachmentUploadBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setCancelable(false)
        binding.btnCancelUpload.visibility = if (cancelable) android.view.View.VISIBLE else android.view.View.GONE
        binding.btnCancelUpload.setOnClickListener {
            cancelled = true
            dismiss()
            callback.onCancelled()
        }
        showProgress(0)
        Thread { uploadAll() }.start()
    }

    private fun showProgress(done: Int) {
        binding.tvUploadProgress.text = if (showRemainingCount) "$done / ${attachments.size}" else "$done"
    }

    private fun uploadAll() {
        val results = ArrayList<Attachment>()
        for (path in attachments) {
            if (cancelled) return
            results.add(upload(path))
            main.post { if (!cancelled) showProgress(results.size) }
        }
        main.post {
            if (cancelled) return@post
            dismiss()
            callback.onUploadComplete(results)
        }
    }

    private fun upload(path: String): Attachment {
        val file = File(path)
        var result = Attachment().apply {
            localPath = path
            fileName = file.name
            url = ""
            isUploaded = 2
        }
        if (!FileUtils2.isWithinSizeLimit(file)) return result
        try {
            val fileType = FileUtils2.getFileType(file)
            val response = apiService.getSignedUploadUrls(apiService.getAccessToken(),
                DateFormatter.buildUploadRequest(fileType, 1, false)).execute()
            val signed: UploadResponseModel = response.body() ?: return result
            val target = signed.data?.firstOrNull() ?: return result
            S3Uploader(file, target.uploadSignedUrl, target.key, fileType, apiService).apply {
                setListener(object : S3UploadListener {
                    override fun onProgress(percent: Long?) {}

                    override fun onUploadSuccess(attachment: Attachment) {
                        attachment.localPath = path
                        attachment.isUploaded = 1
                        result = attachment
                    }

                    override fun onUploadFailed(e: Exception?) {}
                })
            }.upload()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }
}

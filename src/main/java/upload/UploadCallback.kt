package upload

import co.valmera.app.data.model.notices.history.Attachment

/** Told how an upload goes: its progress (P), then the uploaded attachment or the failure. */
interface UploadCallback<P> {
    fun onSuccess(attachment: Attachment)
    fun onProgress(percent: P)
    fun onFailure(e: Exception)
}

package upload

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import api.ApiService
import co.valmera.app.R
import co.valmera.app.ui.common.attachment.AttachmentUploadTask
import com.google.gson.JsonObject
import io.reactivex.Observable
import javax.inject.Inject

/**
 * Sends the request that follows an upload service's uploads (the json then holds the uploaded
 * files), on the upload's background thread, and tells the outcome in the upload's notification.
 * On success the api tag goes out as a local broadcast, which the screens that list the result
 * listen for (a batch's screen refreshes its homework on API_CREATE_TUTOR_HW).
 */
class UploadHandler @Inject constructor(private val apiService: ApiService) {

    private var view: AttachmentUploadTask.UploadCallback? = null

    fun getApiService(): ApiService = apiService

    fun attachView(view: AttachmentUploadTask.UploadCallback) {
        this.view = view
    }

    fun detachView() {
        view = null
    }

    /** The homework's changes; its id is the json's "homeworkId". */
    fun updateHomework(uploadId: Int, jsonObject: JsonObject, apiTag: String, title: String?) =
        send(uploadId, apiTag, title) { apiService.updateHomework(apiService.getAccessToken(), jsonObject.get("homeworkId").asInt, jsonObject) }

    fun createNotification(uploadId: Int, jsonObject: JsonObject, apiTag: String, title: String?) =
        send(uploadId, apiTag, title) { apiService.createNotification(apiService.getAccessToken(), jsonObject) }

    /** notificationId: the notification edited (the bundle's PARAM_ID). */
    fun createEditNotification(uploadId: Int, jsonObject: JsonObject, apiTag: String, title: String?, notificationId: String?) =
        send(uploadId, apiTag, title) { apiService.editNotification(apiService.getAccessToken(), notificationId, jsonObject) }

    fun createTutorHomework(uploadId: Int, jsonObject: JsonObject, apiTag: String, title: String?) =
        send(uploadId, apiTag, title) { apiService.createHomework(apiService.getAccessToken(), jsonObject) }

    fun createFreeResourceFolder(uploadId: Int, jsonObject: JsonObject, apiTag: String, title: String?) =
        send(uploadId, apiTag, title) { apiService.createFreeResourceFolder(apiService.getAccessToken(), jsonObject) }

    private fun send(uploadId: Int, apiTag: String, title: String?, request: () -> Observable<*>) {
        val callback = view ?: return
        val context = callback.getContext()
        try {
            request().blockingFirst()
            callback.showUploadNotification(2, uploadId, title, context.getString(R.string.upload_sent))
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(apiTag))
        } catch (e: Exception) {
            callback.showUploadNotification(3, uploadId, title, context.getString(R.string.upload_not_sent))
        }
    }
}

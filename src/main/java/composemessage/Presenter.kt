/*
 * Builds JSON request bodies for the compose screen's calls, runs each call on the io scheduler
 * and delivers its outcome on the ui scheduler, adding every subscription to the shared
 * CompositeDisposable. Results reach the view only while hasView() holds, so a response arriving
 * after the view detaches is dropped. The broadcast and both SMS sends go through send, which
 * shows loading first and hides it on success or failure. File selection is checked locally, with
 * no network call.
 */
package composemessage

import android.net.Uri
import api.ApiService
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.base.TutorBaseModel
import co.valmera.app.data.model.chat.Message
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.ui.base.Selectable
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import permissions.AppPermission
import schedulers.SchedulerProvider
import utils.FileUtils2
import java.io.File
import javax.inject.Inject

/**
 * The compose screen's presenter: the SMS count of the text, the batches to announce to, the
 * files that may be attached, and sending a broadcast or an enquiry SMS.
 */
open class Presenter<V : MessageView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /** The org's voice-note setting: YES offers recording an audio attachment. */
    fun getAudioAttachmentFlag(): Int = getDataManager().isVoiceNotesEnabled()

    /**
     * Returns the base presenter's getPermissionList result for these permissions as a mutable
     * list.
     */
    fun getMissingPermissions(vararg permissions: String): MutableList<AppPermission> = getPermissionList(*permissions).toMutableList()

    /** The signed-in tutor, whom an uploaded file belongs to. */
    fun getLoggedInTutor(): TutorBaseModel = TutorBaseModel().apply { tutorId = getDataManager().getTutorId() }

    /**
     * Keeps the text after the last slash: "docs/a/notes.pdf" gives "notes.pdf", a path with no
     * slash comes back whole, and null gives an empty string.
     */
    fun getFileName(path: String?): String = path?.substringAfterLast("/") ?: ""

    /**
     * Failures are swallowed, and a response with null data never reaches the view.
     */
    fun fetchSmsCount(message: String, messageType: String?, batchName: String?) {
        val body = JsonObject()
        body.addProperty("message", message)
        body.addProperty("type", messageType)
        body.addProperty("batchName", batchName)
        compositeDisposable.add(getDataManager().fetchSmsCount(getDataManager().getAccessToken(), body)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                if (hasView()) response.data?.let { mvpView.onSmsCountFetched(it) }
            }, {}))
    }

    /** The tutor's batches for the multi-batch picker. */
    fun fetchBatches() {
        mvpView.showLoading()
        compositeDisposable.add(getDataManager().fetchAnnouncementBatches(getDataManager().getAccessToken())
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                if (hasView()) { mvpView.hideLoading(); mvpView.onBatchesFetched(response) }
            }, { throwable ->
                if (hasView()) { mvpView.hideLoading(); handleError(throwable as? RetrofitException, null, null) }
            }))
    }

    /** Splits the picked files into those within the upload size (filtered) and those over it. */
    fun filterFilesBySize(uris: ArrayList<Uri>, type: String) {
        // With no view context, nothing is filtered and onFilesSelected is never called.
        val context = mvpView.getViewContext() ?: return
        val accepted = ArrayList<Uri>()
        val rejected = ArrayList<Uri>()
        for (uri in uris) {
            val path = FileUtils2.getPath(context, uri.toString())
            // A uri whose path cannot be resolved is rejected, the same as a file over the size
            // limit.
            if (path != null && FileUtils2.isWithinSizeLimit(File(path))) accepted.add(uri) else rejected.add(uri)
        }
        // Rejected files go first, as unFiltered, and accepted files second, as filtered.
        mvpView.onFilesSelected(rejected, accepted, type)
    }

    /** Sends the message to each recipient picked (their conversation). */
    fun sendBroadcastMessage(recipients: ArrayList<Selectable>?, message: Message) {
        val body = JsonObject()
        val ids = JsonArray()
        // A null recipients list still sends an empty recipientIds array.
        recipients?.forEach { ids.add(it.getItemId()) }
        body.add("recipientIds", ids)
        body.addProperty("message", message.message)
        body.addProperty("messageType", message.messageType)
        body.addProperty("attachmentUrl", message.attachmentUrl)
        send(getDataManager().sendBroadcast(getDataManager().getAccessToken(), body)) { mvpView.onBroadcastSent() }
    }

    fun sendEnquirySms(message: String, mobile: String?, enquiryId: Int, caretakerTutorId: Int) {
        val body = JsonObject()
        body.addProperty("messageText", message)
        body.addProperty("mobile", mobile)
        body.addProperty("enquiryId", enquiryId)
        // A caretakerTutorId of -1 leaves the field out of the body; any other value, including 0,
        // is sent.
        if (caretakerTutorId != -1) body.addProperty("caretakerTutorId", caretakerTutorId)
        send(getDataManager().sendEnquirySms(getDataManager().getAccessToken(), body)) { mvpView.onSmsSent() }
    }

    fun sendMultiEnquirySms(enquiryModel: JsonObject) {
        // The caller's JSON is posted unchanged to the same endpoint as sendEnquirySms, with no
        // fields added here.
        send(getDataManager().sendEnquirySms(getDataManager().getAccessToken(), enquiryModel)) { mvpView.onSmsSent() }
    }

    private fun send(request: Observable<BaseResponseModel>, onSent: () -> Unit) {
        mvpView.showLoading()
        compositeDisposable.add(request
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({
                // Both indicators are hidden before onSent runs. The error branch does the same,
                // then passes the throwable to handleError, cast to RetrofitException or null if
                // it is some other type.
                if (hasView()) { mvpView.hideLoading(); mvpView.hideProgress(); onSent() }
            }, { throwable ->
                if (hasView()) { mvpView.hideLoading(); mvpView.hideProgress(); handleError(throwable as? RetrofitException, null, null) }
            }))
    }
}

/*
 * Loads one homework for the student and posts their answer files. Each request runs on the io
 * scheduler, delivers its result on the ui scheduler and is kept in the shared composite
 * disposable. submitAssignment and resubmitAssignment both go through send. They differ only in
 * the removed list, which is empty for a first submit, and in the flag the view's dialog receives.
 * toJson turns each attachment list into a JSON array and leaves out entries with no url. Every
 * callback checks hasView before it touches the view, so a result that arrives after detach is
 * dropped.
 */
package studenthomework

import api.ApiService
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import permissions.AppPermission
import schedulers.SchedulerProvider
import java.io.File
import javax.inject.Inject

/** Loads a homework as the student sees it and submits (or submits again) their answer's files. */
open class Presenter<V : StudentHomeworkDetailView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun fetchHomeworkDetail(homeworkId: Int) {
        // Loading is shown before the request. Both callbacks hide it, but only while a view is
        // attached.
        mvpView.showLoading()
        compositeDisposable.add(getDataManager().fetchMyHomework(getDataManager().getAccessToken(), homeworkId)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                if (hasView()) {
                    mvpView.hideLoading()
                    // A response with null data only hides the loader; the screen gets no detail.
                    response.data?.let { mvpView.showHomeworkDetail(it) }
                }
            }, { throwable ->
                if (hasView()) {
                    mvpView.hideLoading()
                    // Only a RetrofitException reaches handleError; any other throwable just ends
                    // the loading state.
                    if (throwable is RetrofitException) handleError(throwable, null, null)
                }
            }))
    }

    /**
     * A first submit sends an empty removedAttachments array and passes isResubmit false to the
     * dialog.
     */
    fun submitAssignment(homeworkId: Int, attachments: ArrayList<Attachment>) =
        send(homeworkId, attachments, ArrayList(), false)

    fun resubmitAssignment(homeworkId: Int, attachments: ArrayList<Attachment>, removedAttachments: ArrayList<Attachment>) =
        send(homeworkId, attachments, removedAttachments, true)

    private fun send(homeworkId: Int, attachments: ArrayList<Attachment>, removed: ArrayList<Attachment>, isResubmit: Boolean) {
        // Both arrays are always in the body, even when empty. For example, a resubmit with two
        // files, one of them without a url, and one removed uploaded file sends one item in each
        // array.
        val body = JsonObject()
        body.add("attachments", toJson(attachments))
        // Removed files pass the same url filter, so a removed file that has no url is not
        // reported.
        body.add("removedAttachments", toJson(removed))
        mvpView.showLoading()
        compositeDisposable.add(getDataManager().submitHomework(getDataManager().getAccessToken(), homeworkId, body)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({
                if (hasView()) {
                    mvpView.hideLoading()
                    mvpView.showSubmittedDialog(isResubmit)
                }
            }, { throwable ->
                if (hasView()) {
                    mvpView.hideLoading()
                    // Only a failure unlocks the submit control so the student can try again;
                    // success shows the dialog instead.
                    mvpView.unlockSubmit()
                    if (throwable is RetrofitException) handleError(throwable, null, null)
                }
            }))
    }

    /** The uploaded files (those with a url) as the backend takes them. */
    private fun toJson(attachments: List<Attachment>): JsonArray {
        val array = JsonArray()
        for (attachment in attachments) {
            // Null, empty and whitespace-only urls are skipped. Three attachments, one with a url
            // of spaces, give a two-item array.
            if (attachment.url.isNullOrBlank()) continue
            val item = JsonObject()
            item.addProperty("format", attachment.format)
            item.addProperty("public_id", attachment.public_id)
            item.addProperty("url", attachment.url)
            item.addProperty("fileName", attachment.fileName)
            array.add(item)
        }
        return array
    }

    /** The extension of a file path, lower case ("" when it has none). */
    fun getFileExtension(path: String?): String = File(path ?: "").extension.lowercase()

    /** Whether voice memos may be recorded as answers (YES 1, NO 0): the voice notes setting. */
    fun getAudioRecordingSetting(): Int = getDataManager().isVoiceNotesEnabled()

    /**
     * Keeps the AppPermission constants whose toString equals one of the given strings, in enum
     * order. Unknown strings are ignored, and a repeated string doesn't repeat a constant.
     */
    fun getPermissions(vararg permissions: String): MutableList<AppPermission> =
        AppPermission.values().filter { it.toString() in permissions }.toMutableList()
}

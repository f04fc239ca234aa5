/*
 * Serves an announcement's preview screen. It formats the notice's time line, checks whether the
 * signed-in user owns a batch, and sends edit and delete requests. Each request shows loading,
 * runs on the io scheduler and answers on the ui scheduler; its subscription joins the shared
 * CompositeDisposable. Results reach the view only while hasView() is true, as onNoticeEdited with
 * the sent text or as onNoticeDeleted. Failures go to handleError.
 */
package announcement

import api.ApiService
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import helpers.DateFormatter
import schedulers.SchedulerProvider
import javax.inject.Inject

/** Edits or deletes an announcement (a batch's or a course's notice) for its preview. */
open class AnnouncementPresenter<V : AnnouncementPreviewView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun getLoggedInUser(): UserBaseModel = getUserBaseModel()

    /**
     * Ownership here means the id equals the data manager's signed-in user id, and nothing more.
     */
    fun isBatchOwner(ownerId: Int): Boolean = ownerId == getDataManager().getUserId()

    /** "When, by whom": the notice's UTC time as shown, and the tutor who posted it. */
    fun getTimeAndTutorText(time: String?, tutorName: String?): String {
        // The pattern expects a UTC timestamp with milliseconds and a literal Z. When the time
        // does not parse, the raw string (empty for null) is shown instead.
        val date = DateFormatter.parseDate(time, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        val whenText = if (date != null) DateFormatter.formatDate(date, "dd MMM yyyy, hh:mm a") else time.orEmpty()
        // With no tutor name the text is the time alone; otherwise ", " and the name follow the
        // time.
        return if (tutorName.isNullOrEmpty()) whenText else "$whenText, $tutorName"
    }

    fun editNotice(courseId: Int, id: Int, text: String, attachments: ArrayList<Attachment>?) {
        val body = JsonObject()
        body.addProperty("message", text)
        // -1 stands for no course, so a batch notice is sent without a courseId key.
        if (courseId != -1) body.addProperty("courseId", courseId)
        val list = JsonArray()
        // Null attachments give an empty array; the body carries the attachments key in every
        // case.
        attachments?.forEach { attachment ->
            list.add(JsonObject().apply {
                addProperty("url", attachment.url)
                addProperty("fileName", attachment.fileName)
                addProperty("format", attachment.format)
            })
        }
        body.add("attachments", list)
        // Loading is shown before the request starts; both outcomes hide it again if the view is
        // still attached.
        mvpView.showLoading()
        compositeDisposable.add(getDataManager().editAnnouncement(getDataManager().getAccessToken(), id, body)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({
                // The view receives the text that was sent, not anything read from the response.
                if (hasView()) { mvpView.hideLoading(); mvpView.onNoticeEdited(text) }
            }, { throwable ->
                if (hasView()) { mvpView.hideLoading(); handleError(throwable as? RetrofitException, null, null) }
            }))
    }

    /**
     * Same loading, scheduler and hasView flow as editNotice, with only the notice id sent.
     */
    fun deleteNotice(id: Int) {
        mvpView.showLoading()
        compositeDisposable.add(getDataManager().deleteAnnouncement(getDataManager().getAccessToken(), id)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({
                if (hasView()) { mvpView.hideLoading(); mvpView.onNoticeDeleted() }
            }, { throwable ->
                if (hasView()) { mvpView.hideLoading(); handleError(throwable as? RetrofitException, null, null) }
            }))
    }
}

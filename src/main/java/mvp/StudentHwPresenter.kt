/*
 * Handles a tutor's work on one student's homework. loadDetail fetches the submission by homework
 * id and student homework id, and submitStudentHw posts the review payload built by the screen.
 * Both show loading on the view, run on the io scheduler, return on the ui scheduler and hide
 * loading either way once back. Only a RetrofitException is passed to handleError. attachView must
 * come before these calls, because showLoading is called on the view directly.
 */
package mvp

import api.ApiService
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import permissions.AppPermission
import schedulers.SchedulerProvider
import javax.inject.Inject

/** Loads one student's submission of a homework and sends the tutor's review of it. */
open class StudentHwPresenter<V : StudentHwView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    private var batchId: String? = null

    fun attachView(view: V) = onAttach(view)

    fun detachView() = onDetach()

    fun setBatchId(batchId: String) {
        this.batchId = batchId
    }

    fun loadDetail(hwId: Int, studentHwId: Int) {
        mvpView.showLoading()
        compositeDisposable.add(getDataManager().fetchStudentHomework(getDataManager().getAccessToken(), hwId, studentHwId)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                if (hasView()) {
                    mvpView.hideLoading()
                    mvpView.showAssignmentDetail(response.data)
                }
            }, { throwable ->
                if (hasView()) {
                    mvpView.hideLoading()
                    if (throwable is RetrofitException) handleError(throwable, null, null)
                }
            }))
    }

    /**
     * Retrying repeats the same request with the same ids; nothing is kept between tries.
     */
    fun retryLoadDetail(hwId: Int, studentHwId: Int) = loadDetail(hwId, studentHwId)

    /** The review: {"status", "remarks", "sendSMS", "remarkAttachments": [{"id"?, "attachment", "filename"}]}. */
    fun submitStudentHw(hwId: Int, studentHwId: Int, payload: JsonObject) {
        mvpView.showLoading()
        compositeDisposable.add(getDataManager().reviewStudentHomework(getDataManager().getAccessToken(), hwId, studentHwId, payload)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({
                // On success the response is ignored and onStatusUpdated is called.
                if (hasView()) {
                    mvpView.hideLoading()
                    mvpView.onStatusUpdated()
                }
            }, { throwable ->
                if (hasView()) {
                    mvpView.hideLoading()
                    if (throwable is RetrofitException) handleError(throwable, null, null)
                }
            }))
    }

    /** The path (or url) whose extension tells the kind of a file: the path itself. */
    fun resolveStoragePath(path: String?): String = path ?: ""

    /** Whether voice memos may be added to remarks (YES 1, NO 0): the voice notes setting. */
    fun getVoiceMemoOption(): Int = getDataManager().isVoiceNotesEnabled()

    /**
     * Returns every AppPermission constant whose toString() is among the arguments, in declaration
     * order and each only once. An argument matching no constant adds nothing, and nothing here
     * checks whether a permission is granted.
     */
    fun getMissingPermissions(vararg permissions: String): MutableList<AppPermission> =
        AppPermission.values().filter { it.toString() in permissions }.toMutableList()
}

/*
 * Sends the uploaded answer files of a subjective test as one JSON body and publishes the outcome
 * as a Resource of DeeplinkModel through LiveData. submitAttachments posts loading first, runs the
 * call and its response mapping on the io scheduler, then delivers success or error on the ui
 * scheduler. Every subscription goes into the injected CompositeDisposable, which onCleared
 * empties. The remaining members read the user type and filter permissions still to request.
 */
package viewmodel

import android.app.Application
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import api.ApiService
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.ui.base.Resource
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import permissions.AppPermission
import schedulers.SchedulerProvider
import javax.inject.Inject

/**
 * A subjective test's answer sheets (UploadAnswerSheetActivity): submits the uploaded files for
 * the test; the backend's answer may carry a link to open next ({"data": {"deeplink": {...}}}).
 */
class SubjectiveTestViewModel @Inject constructor(
    private val dataManager: ApiService,
    private val schedulerProvider: SchedulerProvider,
    private val compositeDisposable: CompositeDisposable,
    private val application: Application
) : ViewModel() {

    /** The signed-in user, as far as the screen needs: their type. */
    class UserSession(val type: Int)

    /**
     * Holds the state of the latest submission. A reply without a deeplink still counts as
     * success, carrying an empty DeeplinkModel.
     */
    private val deeplink = MutableLiveData<Resource<DeeplinkModel>>()

    fun deeplinkResult(): LiveData<Resource<DeeplinkModel>> = deeplink

    fun getUserSession() = UserSession(dataManager.getUserType())

    fun getApiService(): ApiService = dataManager

    /** Of the permissions named, the ones not granted yet. */
    fun buildPermissionRequests(vararg permissions: String): MutableList<AppPermission> =
        AppPermission.values().filter { permission ->
            permission.toString() in permissions &&
                ContextCompat.checkSelfPermission(application, permission.toString()) != PackageManager.PERMISSION_GRANTED
        }.toMutableList()

    /**
     * Each Attachment becomes one {fileName, url, format} object, so two attachments give a
     * two-element array. testId goes to the API call as its own argument, outside the body.
     */
    fun submitAttachments(attachments: ArrayList<Attachment>, testId: Int, studentTestId: Int, contentId: Int) {
        val files = JsonArray()
        attachments.forEach {
            files.add(JsonObject().apply {
                addProperty("fileName", it.fileName)
                addProperty("url", it.url)
                addProperty("format", it.format)
            })
        }
        val body = JsonObject().apply {
            addProperty("studentTestId", studentTestId)
            addProperty("contentId", contentId)
            add("attachments", files)
        }
        // LiveData.setValue must run on the main thread, so this method must be called there.
        deeplink.value = Resource.loading()
        compositeDisposable.add(dataManager.submitSubjectiveTestAnswers(dataManager.getAccessToken(), testId, body)
            .map { response ->
                val link = response.getAsJsonObject("data")?.get("deeplink")
                // An absent data object, an absent deeplink or a JSON null deeplink all give an
                // empty model. A parse failure reaches the error branch instead.
                if (link == null || link.isJsonNull) DeeplinkModel() else Gson().fromJson(link, DeeplinkModel::class.java)
            }
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ deeplink.value = Resource.success(it) }) { deeplink.value = Resource.error(it) })
    }

    override fun onCleared() {
        // clear, unlike dispose, leaves the container usable; it stops pending calls from writing
        // to the LiveData.
        compositeDisposable.clear()
    }
}

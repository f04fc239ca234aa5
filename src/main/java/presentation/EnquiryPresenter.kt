package presentation

import api.ApiService
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.enquiry.Enquiry
import co.valmera.app.data.model.enquiry.EnquiryActivity
import co.valmera.app.data.model.enquiry.EnquiryStatus
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import javax.inject.Inject

/**
 * The enquiry details screen's presenter: loads the enquiry and its activities, adds and marks
 * activities, changes the status, deletes the enquiry and adds the enquirer as a student. A tutor
 * id of -1 stands for the signed-in tutor's own enquiries.
 */
class EnquiryPresenter<V : EnquiryDetailsView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /** The signed-in tutor. */
    val ownTutorId: Int
        get() = getDataManager().getTutorId()

    /** The tutor whose enquiries a caretaker picked, else the signed-in tutor. */
    val selectedTutorId: Int
        get() = getDataManager().getSelectedTutorId().takeIf { it > 0 } ?: ownTutorId

    private var enquiryId = 0
    private var tutorId = -1
    private var activities: List<EnquiryActivity> = emptyList()

    fun attachView(view: V) = onAttach(view)

    private fun tutorParam(tutorId: Int): Int? = if (tutorId == -1) null else tutorId

    fun fetchEnquiryActivities(enquiryId: Int, tutorId: Int) {
        this.enquiryId = enquiryId
        this.tutorId = tutorId
        load(getDataManager().fetchEnquiryActivities(getDataManager().getAccessToken(), enquiryId, tutorParam(tutorId))) {
            activities = it.enquiryActivityModel?.enquiryActivities.orEmpty()
            mvpView.onActivitiesLoaded(it)
        }
    }

    /** Loads the enquiry again, then its activities. */
    fun refreshEnquiry() {
        load(getDataManager().fetchEnquiry(getDataManager().getAccessToken(), enquiryId, tutorParam(tutorId))) {
            mvpView.onEnquiryLoaded(Gson().fromJson(it.get("data"), Enquiry::class.java))
            fetchEnquiryActivities(enquiryId, tutorId)
        }
    }

    /** Whether an activity is already set for the calendar's day at hour:minute. */
    fun isTimeOverlapping(calendar: Calendar, hour: Int, minute: Int): Boolean {
        val time = (calendar.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
        }
        val text = formatTime(time)
        return activities.any { it.endTime == text }
    }

    /** The time as the backend takes it: "yyyy-MM-dd HH:mm:00". */
    fun formatTime(calendar: Calendar): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:00", Locale.ENGLISH).format(calendar.time)

    /** The activity's time as the list shows it. */
    fun displayTime(time: String?): String {
        if (time == null) return ""
        return try {
            SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH)
                .format(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(time)!!)
        } catch (e: Exception) {
            time
        }
    }

    fun updateActivity(enquiryId: Int, activity: EnquiryActivity, tutorId: Int) {
        val body = JsonObject()
        if (activity.id > 0) body.addProperty("id", activity.id)
        body.addProperty("type", activity.type)
        body.addProperty("time", activity.endTime)
        tutorParam(tutorId)?.let { body.addProperty("tutorId", it) }
        load(getDataManager().updateEnquiryActivity(getDataManager().getAccessToken(), enquiryId, body)) {
            fetchEnquiryActivities(enquiryId, tutorId)
        }
    }

    fun markActivityStatus(enquiryId: Int, activityId: Int, status: String, tutorId: Int) {
        val body = JsonObject()
        body.addProperty("status", status)
        tutorParam(tutorId)?.let { body.addProperty("tutorId", it) }
        load(getDataManager().markEnquiryActivityStatus(getDataManager().getAccessToken(), enquiryId, activityId, body)) {
            fetchEnquiryActivities(enquiryId, tutorId)
        }
    }

    /** Changes the status; a converted enquiry goes on to pick the batches the enquirer joins. */
    fun updateStatus(enquiryId: Int, status: EnquiryStatus?, tutorId: Int) {
        if (status == null) return
        val body = JsonObject()
        body.addProperty("status", status.value)
        tutorParam(tutorId)?.let { body.addProperty("tutorId", it) }
        load(getDataManager().updateEnquiryStatus(getDataManager().getAccessToken(), enquiryId, body)) {
            mvpView.onStatusChanged(status)
            if (status.value == "converted") fetchBatches()
        }
    }

    private fun fetchBatches() {
        load(getDataManager().fetchUserBatches(getDataManager().getAccessToken(), null)) { response ->
            val batches = response.data?.batches.orEmpty().map { BatchBaseModel(it.id, it.batchCode, it.name) }
            mvpView.openBatchSelection(ArrayList(batches))
        }
    }

    fun deleteEnquiry(enquiryId: Int, tutorId: Int) {
        load(getDataManager().deleteEnquiry(getDataManager().getAccessToken(), enquiryId, tutorParam(tutorId))) {
            mvpView.finishWithResult()
        }
    }

    /** Adds the enquirer as a student to the picked ones of the batches. */
    fun addStudent(name: String?, mobile: String?, batches: ArrayList<BatchBaseModel>?, enquiryId: Int) {
        val body = JsonObject()
        body.addProperty("name", name)
        body.addProperty("mobile", mobile)
        body.add("batchIds", JsonArray().apply { batches.orEmpty().filter { it.isSelected() }.forEach { add(it.id) } })
        load(getDataManager().addEnquiryStudent(getDataManager().getAccessToken(), enquiryId, body)) {
            mvpView.onStudentAdded()
        }
    }

    private fun <T : Any> load(call: Observable<T>, onLoaded: (T) -> Unit) = load(call, { throwable ->
        if (throwable is RetrofitException) handleError(throwable, null, null)
        else mvpView.showErrorMessage(throwable.message)
    }, onLoaded)
}

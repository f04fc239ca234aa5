package updateclass

import api.ApiService
import co.valmera.app.R
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.batch.overview.Timing
import co.valmera.app.data.model.days.DayV2
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import helpers.DateFormatter
import schedulers.SchedulerProvider
import utils.DateUtils2
import javax.inject.Inject

/**
 * Creates a batch's classes and edits one: keeps the batch, the subjects and faculties it can pick
 * from (loaded from the backend), the picked subject and faculty and the start and end times
 * (HH:mm:ss), and saves them on the backend.
 */
open class UpdateClassPresenter<V : UpdateClassView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    private var batchId = -1
    private var batchCode: String? = null
    private var subjects = ArrayList<NameId>()
    private var faculties = ArrayList<NameId>()
    private var selectedSubject: NameId? = null
    private var selectedFaculty: NameId? = null
    private var startTime: String? = null
    private var endTime: String? = null

    fun attachView(view: V) = onAttach(view)

    fun detachView() = onDetach()

    fun getCurrentUser(): UserBaseModel = getUserBaseModel()

    /** The batch whose classes these are; its subjects are loaded for the pick list. */
    fun setBatchId(batchId: Int) {
        this.batchId = batchId
        fetchList(getDataManager().fetchClassSubjects(getDataManager().getAccessToken(), batchId), "subjects") {
            subjects = it
            if (hasView()) { mvpView.onSubjectsFetched(); mvpView.onSubjectsUpdated() }
        }
    }

    /** The batch's code and owner; the faculties who can take its classes are loaded for the pick list. */
    fun setBatchDetails(batchCode: String?, batchOwnerUid: Int, batchOwnerName: String?) {
        this.batchCode = batchCode
        fetchList(getDataManager().fetchClassFaculties(getDataManager().getAccessToken(), batchCode), "faculties") {
            faculties = it
            if (hasView()) { mvpView.onFacultiesFetched(); mvpView.onFacultiesUpdated() }
        }
    }

    private fun fetchList(request: Observable<JsonObject>, key: String, onLoaded: (ArrayList<NameId>) -> Unit) {
        compositeDisposable.add(request
            .map { Gson().fromJson<ArrayList<NameId>>(it.getAsJsonObject("data").getAsJsonArray(key), object : TypeToken<ArrayList<NameId>>() {}.type) }
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ onLoaded(it) }) { if (hasView()) mvpView.onNetworkError() })
    }

    fun setSubjects(subjects: ArrayList<NameId>) { this.subjects = subjects }

    fun setFaculties(faculties: ArrayList<NameId>) { this.faculties = faculties }

    fun getSubjects(): ArrayList<NameId> = subjects

    fun getFaculties(): ArrayList<NameId> = faculties

    fun getSelectableSubjects(): ArrayList<NameId> = subjects

    fun getSelectableFaculties(): ArrayList<NameId> = faculties

    fun setSelectedSubject(subject: NameId?) {
        selectedSubject = subject
        if (hasView()) mvpView.showSelectedSubject()
    }

    fun getSelectedSubject(): NameId? = selectedSubject

    fun setSelectedFaculty(faculty: NameId?) {
        selectedFaculty = faculty
        if (hasView()) mvpView.showSelectedFaculty()
    }

    fun getSelectedFaculty(): NameId? = selectedFaculty

    fun setStartTime(time: String?) { startTime = time }

    fun setEndTime(time: String?) { endTime = time }

    fun getStartTime(): String? = startTime

    fun getEndTime(): String? = endTime

    /** The classes of the backend carry their own id (classId), which edits name. */
    fun usesClassId(): Boolean = true

    /** Whether both times are set and the end is after the start. */
    fun isEndTimeAfterStartTime(): Boolean {
        val start = DateFormatter.parseTime(startTime) ?: return false
        val end = DateFormatter.parseTime(endTime) ?: return false
        return end.after(start)
    }

    fun isEndTimeAfterStart(): Boolean = isEndTimeAfterStartTime()

    /** Saves a week of classes (the picked days with their times) or one one-time class. */
    fun saveTimings(days: ArrayList<DayV2>?, batchId: Int, oneTimeTiming: Timing?) {
        val body = JsonObject()
        body.addProperty("batchId", batchId)
        selectedFaculty?.let { body.addProperty("facultyId", it.id) }
        if (oneTimeTiming != null) {
            body.add("timing", Gson().toJsonTree(oneTimeTiming))
        } else {
            selectedSubject?.let { body.addProperty("subjectId", it.id) }
            val list = JsonArray()
            days?.filter { it.isSelected }?.forEach { day ->
                day.timingList.forEach { timing ->
                    val item = JsonObject()
                    item.addProperty("day", day.dayNumber)
                    item.addProperty("start", timing.dayStartTime)
                    item.addProperty("end", timing.dayEndTime)
                    list.add(item)
                }
            }
            body.add("days", list)
        }
        save(getDataManager().createClasses(getDataManager().getAccessToken(), body)) { mvpView.onBatchSaved() }
    }

    /** Saves an edited class: its times, subject and faculty, and for a one-time class its name and date (as shown). */
    fun updateClass(classId: Int, batchId: Int, className: String?, date: String?, isOneTimeClass: Int?) {
        val body = JsonObject()
        body.addProperty("batchId", batchId)
        body.addProperty("start", startTime)
        body.addProperty("end", endTime)
        body.addProperty("isOneTimeClass", isOneTimeClass)
        selectedSubject?.let { body.addProperty("subjectId", it.id) }
        selectedFaculty?.let { body.addProperty("facultyId", it.id) }
        className?.let { body.addProperty("className", it) }
        DateUtils2.convert(date, DateUtils2.DISPLAY_DATE_FORMAT, DateUtils2.DATE_PATTERN)?.let { body.addProperty("date", it) }
        save(getDataManager().updateClass(getDataManager().getAccessToken(), classId, body)) {
            mvpView.onTimingUpdated()
            mvpView.onClassSaved()
        }
    }

    private fun save(request: Observable<BaseResponseModel>, onSaved: () -> Unit) {
        if (hasView()) mvpView.showLoading()
        compositeDisposable.add(request
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({
                if (hasView()) { mvpView.hideLoading(); onSaved() }
            }, {
                if (hasView()) { mvpView.hideLoading(); mvpView.showToast(R.string.create_class_save_failed); mvpView.onNetworkError() }
            }))
    }
}

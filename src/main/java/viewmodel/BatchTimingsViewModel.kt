package viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import api.ApiService
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.batch.overview.Timing
import co.valmera.app.data.model.calendarview.VerticalDayModelSelected
import co.valmera.app.ui.base.Resource
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import javax.inject.Inject

/**
 * A batch's classes on the selected day of the timings calendar (BatchTimingsWithCalender), or all of
 * them (the list, BatchTimingActivity), a page at a time and filtered by the search text, and the
 * removal of a class.
 */
class BatchTimingsViewModel @Inject constructor(
    private val dataManager: ApiService,
    private val schedulerProvider: SchedulerProvider,
    private val compositeDisposable: CompositeDisposable
) : ViewModel() {

    var batchId: Int = -1
    var timing: Timing? = null
    var classId: Int? = null
    var selectedDay: VerticalDayModelSelected? = null
    var searchText: String? = null
    var hasMorePages: Boolean = false
        private set

    private var offset = 0

    private val timings = MutableLiveData<Resource<Pair<Boolean, ArrayList<Timing>?>>>()
    private val delete = MutableLiveData<Resource<BaseResponseModel>>()

    /** The loaded page: whether it replaces the list (first) and its classes (second). */
    val timingsStatus: LiveData<Resource<Pair<Boolean, ArrayList<Timing>?>>> = timings

    val deleteStatus: LiveData<Resource<BaseResponseModel>> = delete

    /** Loads the first page again (shouldClear) or the next one; with no selected day, all of the batch's classes (the list screen). */
    fun refreshTimings(shouldClear: Boolean) {
        if (shouldClear) offset = 0
        val date = selectedDay?.date
        timings.value = Resource.loading()
        compositeDisposable.add(
            dataManager.fetchBatchClasses(dataManager.getAccessToken(), batchId, date, searchText, offset, PAGE_SIZE)
                .map { response ->
                    val data = response.getAsJsonObject("data")
                    val list: ArrayList<Timing> = Gson().fromJson(data.getAsJsonArray("classes"), object : TypeToken<ArrayList<Timing>>() {}.type)
                    Pair(list, data.get("hasMore")?.asBoolean ?: false)
                }
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ (list, hasMore) ->
                    hasMorePages = hasMore
                    offset += list.size
                    timings.value = Resource.success(Pair(shouldClear, list))
                }) { timings.value = Resource.error(it) })
    }

    /** Removes the class picked from the list (classId). */
    fun deleteTiming() {
        val id = classId ?: return
        delete.value = Resource.loading()
        compositeDisposable.add(
            dataManager.deleteClass(dataManager.getAccessToken(), id)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ delete.value = Resource.success(it) }) { delete.value = Resource.error(it) })
    }

    /** The date in the pattern as a calendar; null when it is missing or does not parse. */
    fun parseCalendar(date: String?, pattern: String): Calendar? {
        if (date.isNullOrEmpty()) return null
        return try {
            SimpleDateFormat(pattern, Locale.getDefault()).parse(date)?.let { parsed -> Calendar.getInstance().apply { time = parsed } }
        } catch (e: ParseException) {
            null
        }
    }

    /** A day (yyyy-MM-dd) as the calendar's heading shows it, e.g. "Monday, 05 Mar 2026". */
    fun formatDate(date: String): String {
        val calendar = parseCalendar(date, "yyyy-MM-dd") ?: return date
        return SimpleDateFormat("EEEE, dd MMM yyyy", Locale.getDefault()).format(calendar.time)
    }

    /** The position of the selected day in the strip, marking it selected; 0 when it is not there. */
    fun findSelectedPosition(days: ArrayList<VerticalDayModelSelected>): Int {
        val index = days.indexOfFirst { it.date == selectedDay?.date }
        days.forEachIndexed { i, day -> day.selected = i == index }
        return if (index < 0) 0 else index
    }

    override fun onCleared() {
        compositeDisposable.dispose()
    }

    companion object {
        private const val PAGE_SIZE = 20
    }
}

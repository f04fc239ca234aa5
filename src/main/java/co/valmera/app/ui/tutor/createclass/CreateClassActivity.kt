/*
 * Lets a tutor add a class to an existing batch, as either a regular weekly timetable or, when the
 * presenter's feature check is enabled, a one-time class on a single date. The launching intent
 * supplies the batch identity, which is handed to the presenter before any views are wired. Weekly
 * day selections live in the DayAdapter: toggleDaySelection rebuilds its list, showTimePicker
 * edits timings in place, and saveClass sends the list to the presenter. Subject and faculty
 * choices come back from SelectActivity through onActivityResult. After a successful save,
 * onBatchSaved returns the day list to the caller and closes the screen.
 */
package co.valmera.app.ui.tutor.createclass

import analytics.EventLogger
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.batch.overview.Timing
import co.valmera.app.data.model.days.Day
import co.valmera.app.data.model.days.DayV2
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.createbatch.selectitem.SelectActivity
import databinding.ActivityCreateClassBinding
import utils.ViewUtils
import pickers.DatePickerFragment
import pickers.TimePickerFragment
import updateclass.UpdateClassPresenter
import updateclass.UpdateClassView
import constants.AppConstants
import helpers.DateFormatter
import utils.DateUtils2
import utils.FileUtils
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import javax.inject.Inject

/**
 * Acts as the presenter's view and as the day adapter's listener; the presenter holds subject,
 * faculty and one-time start/end state, while this activity holds batch identity and the on-screen
 * widgets.
 */
class CreateClassActivity : BaseActivity(), UpdateClassView, DayAdapter.DayListener {

    /**
     * Injected in injectDependencies and attached there, so it cannot be used before onCreate
     * reaches that call.
     */
    @Inject
    lateinit var presenter: UpdateClassPresenter<UpdateClassView>
    /**
     * Holds the selected weekdays and their timings; its list is the source for validation, saving
     * and the PARAM_DAYS result.
     */
    var dayAdapter: DayAdapter? = null
    lateinit var binding: ActivityCreateClassBinding
    lateinit var batchName: String
    var batchCode: String? = null
    /**
     * The -1 defaults on these ids mean the extra was absent from the launching intent.
     */
    private var courseId: Int = -1
    private var batchId: Int = -1
    private var batchOwnerName: String = ""
    private var batchOwnerId: Int = -1
    private var batchOwnerUid: Int = -1
    /**
     * Expected in "yyyy-MM-dd"; showOneTimeClassView converts it into the date field each time the
     * one-time option is chosen.
     */
    private var dateSelected: String? = null

    companion object {}

    /**
     * Injection must run before the intent is read, because the presenter receives the batch id
     * and details before setupAdapter wires listeners that call it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCreateClassBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        injectDependencies()
        // A missing or -1 batch id shows an error and finishes immediately, so nothing below runs
        // for that launch.
        if (intent == null || intent.getIntExtra("PARAM_BATCH_ID", -1) == -1) {
            showToast(getString(R.string.error_in_displaying_batch))
            finish()
        } else {
            batchCode = intent.getStringExtra("PARAM_BATCH_CODE")
            batchName = intent.getStringExtra("PARAM_BATCH_NAME") ?: ""
            batchId = intent.getIntExtra("PARAM_BATCH_ID", -1)
            courseId = intent.getIntExtra("PARAM_COURSE_ID", -1)
            batchOwnerId = intent.getIntExtra("PARAM_BATCH_OWNER_ID", -1)
            // The owner name extra is asserted non-null, so a launch carrying a batch id but no
            // owner name throws here.
            batchOwnerName = intent.getStringExtra("PARAM_BATCH_OWNER_NAME")!!
            batchOwnerUid = intent.getIntExtra("PARAM_BATCH_OWNER_UID", -1)
            dateSelected = intent.getStringExtra("PARAM_DATE_SELECTED")
            presenter.setBatchId(batchId)
            presenter.setBatchDetails(batchCode, batchOwnerUid, batchOwnerName)
            setupAdapter()
        }
    }

    /**
     * The view is detached before the superclass teardown, so later presenter callbacks do not
     * reach a destroyed activity.
     */
    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    override fun onBatchSaved() {
        // Analytics runs inside try/catch so a logging failure cannot stop the result from being
        // set and the screen from closing.
        try {
            val prop = HashMap<String, Any>()
            prop["batch_id"] = batchId
            prop["batch_name"] = batchName
            prop["tutor_id"] = presenter.getDataManager().getTutorId()
            EventLogger.logEvent("batch_details_timing_saved", prop, this@CreateClassActivity)
        } catch (e: Exception) {
            FileUtils.logError(e)
        }

        Toast.makeText(this, getString(R.string.class_created_successfully), Toast.LENGTH_SHORT).show()
        val intent = Intent()
        // The caller receives the adapter's current day list under PARAM_DAYS, together with
        // RESULT_OK.
        intent.putExtra("PARAM_DAYS", dayAdapter?.getDayList())
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Returns false for an empty list. Otherwise, for each selected day, every timing must end
     * strictly after it starts; days that are not selected are skipped. Example: start "10:00:00"
     * with end "09:30:00" fails, and start equal to end also fails.
     */
    private fun isTimingValid(weekList: ArrayList<DayV2>): Boolean {
        if (weekList.size > 0) {
            weekList.forEach { week ->
                week.timingList.forEach { timing ->
                    if (week.isSelected && (timing.dayStartTime == timing.dayEndTime || DateFormatter.parseTime(timing.dayEndTime).before(DateFormatter.parseTime(timing.dayStartTime)))) {
                        return false
                    }
                }
            }
        } else {
            return false
        }
        return true
    }

    /**
     * Subject and faculty pickers share request code 1234; the returned option-type extra tells
     * them apart.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 1234 is the request code used when opening SelectActivity
        if (requestCode == 1234) {
            // The option type is cast without a null check, so this branch depends on
            // SelectActivity always returning that extra.
            val addOptionType = data?.getSerializableExtra("param_add_option_type") as AppConstants.AddOptionType
            // On OK, the returned list replaces the presenter's options and the chosen item
            // becomes the selection, and the matching label switches to the darker text color.
            if (resultCode == Activity.RESULT_OK) {
                when (addOptionType) {
                    AppConstants.AddOptionType.Subject -> {
                        presenter.setSubjects(data.getParcelableArrayListExtra("param_selectable_list") ?: ArrayList<NameId>())
                        presenter.setSelectedSubject(data.getParcelableExtra("param_selected_item"))
                        binding.tvSelectSubject.text = presenter.getSelectedSubject()?.name
                        binding.tvSelectSubject.setTextColor(resources.getColor(R.color.color_DE000000))
                    }
                    AppConstants.AddOptionType.Faculty -> {
                        presenter.setFaculties(data.getParcelableArrayListExtra("param_selectable_list") ?: ArrayList<NameId>())
                        presenter.setSelectedFaculty(data.getParcelableExtra("param_selected_item"))
                        binding.tvSelectFaculty.text = presenter.getSelectedFaculty()?.name
                        binding.tvSelectFaculty.setTextColor(resources.getColor(R.color.color_DE000000))
                    }
                    else -> {
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                when (addOptionType) {
                    AppConstants.AddOptionType.Subject -> {
                        presenter.setSubjects(data.getParcelableArrayListExtra("param_selectable_list") ?: ArrayList<NameId>())
                    }
                    AppConstants.AddOptionType.Faculty -> {
                        presenter.setFaculties(data.getParcelableArrayListExtra("param_selectable_list") ?: ArrayList<NameId>())
                    }
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * Required by UpdateClassView; fetched lists reach this screen only through SelectActivity
     * results.
     */
    override fun onFacultiesFetched() {
    }

    override fun onSubjectsFetched() {
    }

    /**
     * The toolbar's up arrow closes the screen without setting a result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * When nothing is selected, the label keeps its placeholder text and color.
     */
    override fun showSelectedSubject() {
        if (presenter.getSelectedSubject() != null) {
            binding.tvSelectSubject.text = presenter.getSelectedSubject()?.name
            binding.tvSelectSubject.setTextColor(resources.getColor(R.color.color_DE000000))
        }
    }

    override fun showSelectedFaculty() {
        if (presenter.getSelectedFaculty() != null) {
            binding.tvSelectFaculty.text = presenter.getSelectedFaculty()?.name
            binding.tvSelectFaculty.setTextColor(resources.getColor(R.color.color_DE000000))
        }
    }

    /**
     * tutor_id is added only for tutor users and batch_id only when a real id was supplied;
     * failures are logged rather than thrown.
     */
    private fun trackEvent(eventName: String) {
        try {
            val prop = HashMap<String, Any>()
            if (presenter.isTutor()) {
                prop["tutor_id"] = presenter.getCurrentUser().id
            }
            if (batchId != -1) {
                prop["batch_id"] = batchId
            }
            prop["batch_name"] = batchName
            prop["screen_name"] = "create_classes_screen"
            EventLogger.logEvent(eventName, prop, this@CreateClassActivity)
        } catch (e: Exception) {
            FileUtils.logError(e)
        }
    }

    /**
     * Used only for the one-time class. The dialog opens at the current clock time, and the chosen
     * value is built as "HH:mm:00" before formatting. Example: 9 and 5 give "09:05:00". The same
     * formatted text goes to the presenter for the end-after-start check and to the field that
     * saveClass later parses with "hh:mm aa".
     */
    private fun showTimePickerDialog(textView: TextView, isStart: Boolean) {
        val c = Calendar.getInstance()
        val timePickerFragment = TimePickerFragment()
        timePickerFragment.setTime(
            c.get(Calendar.HOUR_OF_DAY),
            c.get(Calendar.MINUTE),
            false
        )
        timePickerFragment.setOnTimeSetListener { hour, minute ->
            val selectedTime = DateFormatter.formatTime("${DateFormatter.pad(hour.toString())}:${DateFormatter.pad(minute.toString())}:00")
            if (isStart) {
                presenter.setStartTime(selectedTime)
            } else {
                presenter.setEndTime(selectedTime)
            }
            textView.text = selectedTime
        }
        timePickerFragment.show(supportFragmentManager, TimePickerFragment.TAG)
    }

    /**
     * The adapter starts empty; days are added only through toggleDaySelection.
     */
    private fun setupAdapter() {
        dayAdapter = DayAdapter(ArrayList(), this@CreateClassActivity)
        binding.rvDays.adapter = dayAdapter
        setupListeners()
        // Runs after setupListeners, so when it checks the regular button the class-type listener
        // is already in place to switch the layout.
        updateViewVisibility()
    }

    /**
     * Component injection must come before attachView, since the presenter field is not set until
     * inject returns.
     */
    private fun injectDependencies() {
        activityComponent.inject(this@CreateClassActivity)
        presenter.attachView(this@CreateClassActivity)
    }

    private fun setupListeners() {
        binding.rgClassType.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.rb_regular -> showRegularClassView()
                R.id.rb_one_time -> showOneTimeClassView()
            }
        }
        // Day numbers run from 0 (Sunday) to 6 (Saturday)
        binding.tvSunday.setOnClickListener { toggleDaySelection(0, getString(R.string.sunday)) }
        // Each day view passes its 0–6 number and label to toggleDaySelection, which uses the same
        // number to find the view again.
        binding.tvMonday.setOnClickListener { toggleDaySelection(1, getString(R.string.monday)) }
        binding.tvTuesday.setOnClickListener { toggleDaySelection(2, getString(R.string.tuesday)) }
        binding.tvWednesday.setOnClickListener { toggleDaySelection(3, getString(R.string.wednesday)) }
        binding.tvThursday.setOnClickListener { toggleDaySelection(4, getString(R.string.thursday)) }
        binding.tvFriday.setOnClickListener { toggleDaySelection(5, getString(R.string.friday)) }
        binding.tvSaturday.setOnClickListener { toggleDaySelection(6, getString(R.string.saturday)) }
        // The subject picker is keyed by batch id and also receives the course id.
        binding.llSelectSubject.setOnClickListener {
            val intent = Intent(this@CreateClassActivity, SelectActivity::class.java)
            intent.putParcelableArrayListExtra("param_selectable_list", presenter.getSelectableSubjects())
            intent.putExtra("param_selected_item", presenter.getSelectedSubject())
            intent.putExtra("param_add_option_type", AppConstants.AddOptionType.Subject)
            intent.putExtra("param_add_option_id", batchId)
            intent.putExtra("PARAM_ADD_SUBJECT_KEY", "batchId")
            intent.putExtra("PARAM_COURSE_KEY", courseId)
            startActivityForResult(intent, 1234)
        }
        // The faculty picker is keyed by the batch code rather than the batch id.
        binding.llSelectFaculty.setOnClickListener {
            val intent = Intent(this@CreateClassActivity, SelectActivity::class.java)
            intent.putParcelableArrayListExtra("param_selectable_list", presenter.getSelectableFaculties())
            intent.putExtra("param_selected_item", presenter.getSelectedFaculty())
            intent.putExtra("param_add_option_type", AppConstants.AddOptionType.Faculty)
            intent.putExtra("param_add_option_id", batchCode)
            startActivityForResult(intent, 1234)
        }
        binding.llSelectDate.setOnClickListener {
            val calendar = Calendar.getInstance()
            val datePickerFragment = DatePickerFragment()
            datePickerFragment.setDate(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            )
            // The minimum date is now, so past dates cannot be picked; the chosen date is shown in
            // DATE_FORMAT, which saveClass converts back to "yyyy-MM-dd".
            datePickerFragment.setMinDate(Calendar.getInstance().timeInMillis)
            datePickerFragment.setOnDateSetListener { year, month, day ->
                calendar.set(Calendar.YEAR, year)
                calendar.set(Calendar.MONTH, month)
                calendar.set(Calendar.DAY_OF_MONTH, day)
                binding.tvSelectDate.text = DateUtils2.format(calendar.time, DateUtils2.DATE_FORMAT)
            }
            datePickerFragment.show(supportFragmentManager, DatePickerFragment.TAG)
        }
        binding.llStartTime.setOnClickListener {
            showTimePickerDialog(binding.tvStartTime, true)
        }

        binding.llSelectEndTime.setOnClickListener {
            showTimePickerDialog(binding.tvSelectEndTime, false)
        }

        // The analytics event is logged on every tap, before validation decides whether anything
        // is saved.
        binding.btnSave.setOnClickListener {
            trackEvent("batch_timetable_add_class_done")
            saveClass()
        }

        // A day passed in by the caller is pre-selected after the listeners exist. It is skipped
        // unless both extras are present, the day is not -1 and the label is non-empty.
        if (intent.hasExtra("PARAM_DAY_SELECTED") && intent.hasExtra("PARAM_DAY_SELECTED_STR")) {
            val day = intent.getIntExtra("PARAM_DAY_SELECTED", -1)
            val dayStr = intent.getStringExtra("PARAM_DAY_SELECTED_STR") ?: ""
            if (day != -1 && !TextUtils.isEmpty(dayStr)) {
                toggleDaySelection(day, dayStr)
            }
        }

    }

    /**
     * Nothing is sent to the presenter unless validateInputs passes.
     */
    private fun saveClass() {
        if (validateInputs()) {
            // One-time class: a single timing on the selected date
            if (presenter.isFeatureEnabled() && !binding.rbRegular.isChecked) {
                val dateFormatter = DateUtils2
                // Times are converted from the displayed 12-hour text to 24-hour form. Example:
                // "02:30 PM" becomes "14:30". The weekday is derived from the chosen date rather
                // than from the day toggles.
                val oneTimeTiming = Timing(0, dateFormatter.convert(binding.tvStartTime.text.toString(), "hh:mm aa", "HH:mm"), dateFormatter.convert(binding.tvSelectEndTime.text.toString(), "hh:mm aa", "HH:mm"))
                oneTimeTiming.date = dateFormatter.convert(binding.tvSelectDate.text.toString(), DateUtils2.DATE_FORMAT, "yyyy-MM-dd")
                oneTimeTiming.className = binding.tvClassName.text.toString()
                oneTimeTiming.setIsOneTimeClass(AppConstants.YesNo.YES.value)
                oneTimeTiming.setDay(dateFormatter.getDayOfWeek(binding.tvSelectDate.text.toString(), DateUtils2.DATE_FORMAT))
                // The one-time path passes a null day list; the weekly path below passes a null
                // timing. The presenter receives exactly one of the two.
                presenter.saveTimings(null, batchId, oneTimeTiming)
            } else {
                // If the adapter is null, nothing is saved and no message is shown.
                dayAdapter?.getDayList()?.let { dayList -> presenter.saveTimings(dayList, batchId, null) }
            }
        }
    }

    /**
     * A null label is ignored, so adapter callbacks without a day name change nothing.
     */
    override fun onDaySelected(dayOfWeek: Int, dayOfWeekStr: String?) {
        if (dayOfWeekStr != null) toggleDaySelection(dayOfWeek, dayOfWeekStr)
    }

    private fun showOneTimeClassView() {
        binding.llRegular.visibility = View.GONE
        binding.llSelectSubject.visibility = View.GONE
        binding.llTimingContainer.visibility = View.GONE
        binding.llDays.visibility = View.GONE
        binding.rvDays.visibility = View.GONE
        binding.tvClassNameLabel.visibility = View.VISIBLE
        binding.llClassName.visibility = View.VISIBLE
        binding.tvStartTimeLabel.visibility = View.VISIBLE
        binding.tvDateLabel.visibility = View.VISIBLE
        binding.llSelectDate.visibility = View.VISIBLE
        binding.llStartTime.visibility = View.VISIBLE
        binding.tvEndTimeLabel.visibility = View.VISIBLE
        binding.llSelectEndTime.visibility = View.VISIBLE
        // Overwrites the date field from dateSelected each time this option is chosen, replacing
        // any date picked earlier in the dialog.
        binding.tvSelectDate.text = DateUtils2.convert(dateSelected, "yyyy-MM-dd", DateUtils2.DATE_FORMAT)
    }

    /**
     * The exact inverse of showOneTimeClassView: weekly widgets are shown and every one-time field
     * is hidden.
     */
    private fun showRegularClassView() {
        binding.llRegular.visibility = View.VISIBLE
        binding.llSelectSubject.visibility = View.VISIBLE
        binding.llTimingContainer.visibility = View.VISIBLE
        binding.llDays.visibility = View.VISIBLE
        binding.rvDays.visibility = View.VISIBLE
        binding.tvClassNameLabel.visibility = View.GONE
        binding.llClassName.visibility = View.GONE
        binding.tvStartTimeLabel.visibility = View.GONE
        binding.tvDateLabel.visibility = View.GONE
        binding.llSelectDate.visibility = View.GONE
        binding.llStartTime.visibility = View.GONE
        binding.tvEndTimeLabel.visibility = View.GONE
        binding.llSelectEndTime.visibility = View.GONE
    }

    /**
     * Edits one timing of one day in place. The dialog opens at that timing's stored value, and
     * the result is written back in "HH:mm:00" form. Example: 14 and 5 give "14:05:00". updateDay
     * then redraws the row at the adapter position.
     */
    override fun showTimePicker(day: DayV2, timingIndex: Int, position: Int, isStart: Boolean) {
        val timing = day.timingList[timingIndex]
        val currentApiTime = if (isStart) timing.dayStartTime else timing.dayEndTime
        val timePickerFragment = TimePickerFragment()
        timePickerFragment.setTime(
            Day.getHour(currentApiTime),
            Day.getMinute(currentApiTime),
            false
        )
        timePickerFragment.setOnTimeSetListener { hour, minute ->
            val apiTime = "${DateFormatter.pad(hour.toString())}:${DateFormatter.pad(minute.toString())}:00"
            if (isStart) {
                day.timingList[timingIndex].dayStartTime = apiTime
            } else {
                day.timingList[timingIndex].dayEndTime = apiTime
            }
            dayAdapter?.updateDay(day, position)
        }
        timePickerFragment.show(supportFragmentManager, TimePickerFragment.TAG)
    }

    /**
     * Rebuilds the adapter list through a map keyed by dayNumber, so each weekday appears at most
     * once. Tapping a present day removes it and resets its circle to white. Tapping an absent day
     * adds a fresh selected DayV2 with a blue circle. Removing a day discards its timings, and
     * adding it again starts from a new entry.
     */
    private fun toggleDaySelection(day: Int, dayShort: String) {
        val listOfWeek = dayAdapter?.getDayList()
        var dayView: TextView? = null

        when (day) {
            0 -> dayView = binding.tvSunday
            1 -> dayView = binding.tvMonday
            2 -> dayView = binding.tvTuesday
            3 -> dayView = binding.tvWednesday
            4 -> dayView = binding.tvThursday
            5 -> dayView = binding.tvFriday
            6 -> dayView = binding.tvSaturday
        }
        val selectedWeeks: ArrayList<DayV2> = listOfWeek ?: ArrayList()
        val dayMap = HashMap<Int, DayV2>()
        for (dayV2 in selectedWeeks) {
            dayMap[dayV2.dayNumber] = dayV2
        }
        // For a number outside 0–6 no view matches, so the selection is unchanged, though the list
        // is still rewritten from the map.
        if (dayView != null) {
            val viewBg = FileUtils.getDrawable(R.drawable.shape_circle_filled_white, this)
            if (dayMap.containsKey(day)) {
                dayMap.remove(day)
                dayView.setTextColor(ContextCompat.getColor(this, R.color.color_DE000000))
                dayView.setBackgroundDrawable(FileUtils.getDrawable(R.drawable.shape_circle_filled_white, this))
            } else {
                dayMap[day] = DayV2(dayShort, day, true)
                dayView.setTextColor(ContextCompat.getColor(this, R.color.white))
                dayView.setBackgroundDrawable(FileUtils.getDrawable(R.drawable.shape_circle_filled_white_blue, this))
            }
        }
        // The new list comes from the map's values, so its order follows the map rather than the
        // order of taps.
        dayAdapter?.setDayList(dayMap.values)
    }

    /**
     * The class-type choice and every one-time field are visible only when the feature is enabled.
     * When it is enabled, the regular option starts checked.
     */
    private fun updateViewVisibility() {
        binding.llClassName.visibility = ViewUtils.toVisibility(presenter.isFeatureEnabled())
        binding.llSelectDate.visibility = ViewUtils.toVisibility(presenter.isFeatureEnabled())
        binding.llStartTime.visibility = ViewUtils.toVisibility(presenter.isFeatureEnabled())
        binding.llSelectEndTime.visibility = ViewUtils.toVisibility(presenter.isFeatureEnabled())
        binding.tvClassNameLabel.visibility = ViewUtils.toVisibility(presenter.isFeatureEnabled())
        binding.tvDateLabel.visibility = ViewUtils.toVisibility(presenter.isFeatureEnabled())
        binding.tvStartTimeLabel.visibility = ViewUtils.toVisibility(presenter.isFeatureEnabled())
        binding.tvEndTimeLabel.visibility = ViewUtils.toVisibility(presenter.isFeatureEnabled())
        binding.tvClassType.visibility = ViewUtils.toVisibility(presenter.isFeatureEnabled())
        binding.rgClassType.visibility = ViewUtils.toVisibility(presenter.isFeatureEnabled())

        if (presenter.isFeatureEnabled()) {
            binding.rbRegular.isChecked = true
        }
    }

    /**
     * Returns at the first failure with a message, so at most one message shows per save attempt.
     */
    private fun validateInputs(): Boolean {
        if (presenter.isFeatureEnabled() && !binding.rbRegular.isChecked) {
            if (binding.rbOneTime.isChecked) {
                // A faculty counts as chosen only when it is non-null and its id is zero or more;
                // the same rule applies to subjects below.
                if (presenter.getSelectedFaculty() == null || presenter.getSelectedFaculty()!!.id < 0) {
                    showMessage(R.string.select_faculty)
                    return false
                }

                if (binding.tvClassName.text.isEmpty()) {
                    showToast(getString(R.string.select_class_name))
                    return false
                }

                if (binding.tvSelectDate.text.isEmpty()) {
                    showToast(getString(R.string.select_date))
                    return false
                }

                if (binding.tvStartTime.text.isEmpty() || binding.tvSelectEndTime.text.isEmpty()) {
                    showToast(getString(R.string.select_start_end_time))
                    return false
                }

                // Compares the times the presenter recorded from showTimePickerDialog, not the
                // text in the fields.
                if (!presenter.isEndTimeAfterStart()) {
                    showToast(getString(R.string.end_time_should_be_after_start_time))
                    return false
                }

                return true
            }
            return true
        }
        // The weekly path requires at least one day, valid timings for each selected day, and both
        // a subject and a faculty.
        val selectedDays = dayAdapter?.getDayList() ?: ArrayList()
        if (selectedDays.size < 1) {
            showToast(getString(R.string.select_atleast_one_day_for_class))
            return false
        }

        if (!isTimingValid(selectedDays)) {
            showToast(getString(R.string.batch_time_invalid))
            return false
        }

        // When both subject and faculty are missing, one combined message is shown instead of the
        // subject-only message.
        if (presenter.getSelectedSubject() == null || presenter.getSelectedSubject()!!.id < 0){
            if (presenter.getSelectedFaculty() == null || presenter.getSelectedFaculty()!!.id < 0)
            {
                showToast(getString(R.string.please_select_subject_faculty))
                return false
            }
            showMessage(R.string.select_subject)
            return false
        }
        if (presenter.getSelectedFaculty() == null || presenter.getSelectedFaculty()!!.id < 0) {
            showMessage(R.string.select_faculty)
            return false
        }
        return true
    }
}

/*
 * Edits an existing timetable class, given as a Timing in the launching intent, together with an
 * injected UpdateClassPresenter that holds the chosen subject, faculty, start time and end time.
 * onCreate checks and reads the intent extras and gives the batch identity to the presenter.
 * updateViews then fills the form from the Timing: one-time classes get name, date and time
 * fields, and regular classes get a subject picker. Subject and faculty are picked in
 * SelectActivity under request code 1234, and onActivityResult writes the results into the
 * presenter. Save runs validateInputs and then presenter.updateClass; the presenter's onClassSaved
 * callback logs analytics, returns RESULT_OK and closes the screen.
 */
package co.valmera.app.ui.tutor.createclass

import analytics.Analytics
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.batch.overview.Timing
import co.valmera.app.data.model.days.Day
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.createbatch.selectitem.SelectActivity
import databinding.ActivityUpdateClassBinding
import utils.ViewUtils
import pickers.DatePickerFragment
import pickers.TimePickerFragment
import updateclass.UpdateClassPresenter
import updateclass.UpdateClassView
import constants.AppConstants
import helpers.DateFormatter
import utils.DateUtils2
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import javax.inject.Inject

/**
 * The presenter is attached in setupInjection during onCreate and detached in onDestroy, so view
 * callbacks reach this activity only between those two points.
 */
class UpdateClassActivity : BaseActivity(), UpdateClassView {

    /**
     * Injected by setupInjection; touching it earlier throws because it is lateinit.
     */
    @Inject
    lateinit var presenter: UpdateClassPresenter<UpdateClassView>
    private lateinit var binding: ActivityUpdateClassBinding
    /**
     * Assigned only after the intent check in onCreate passes. updateViews, validateInputs and
     * saveClass all read it to tell one-time classes from regular ones.
     */
    private lateinit var timing: Timing
    /**
     * -1 marks a missing value; onCreate closes the screen when the intent carries no batch id.
     */
    private var batchId = -1
    private var batchOwnerId = -1
    private var batchOwnerUid = -1
    private var batchOwnerName = ""
    /**
     * Stays -1 when the intent has no course id; it is passed to the subject picker and used as an
     * analytics parameter.
     */
    private var courseId = -1
    private lateinit var batchCode: String

    companion object {}

    /**
     * View initialization which would be executed first in the chain of view creation
     * onCreate() initiates:-
     * Dagger Dependency Injection
     * */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The binding must be inflated before setContentView and the toolbar setup, and injection
        // must run before any presenter call below.
        super.onCreate(savedInstanceState)
        binding = ActivityUpdateClassBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        setupInjection()

        // A batch code, a Timing and a batch id other than -1 are required. Without them the
        // screen shows an error and finishes, and the return stops the lateinit fields from being
        // read unset.
        if (intent == null || intent.getStringExtra("PARAM_BATCH_CODE") == null ||
            intent.getParcelableExtra<Timing>("PARAM_TIMING") == null || intent.getIntExtra("PARAM_BATCH_ID", -1) == -1) {
            showMessage(R.string.error_while_updating_batch)
            finish()
            return
        }

        // The non-null assertions here and for the Timing rely on the check above.
        batchCode = intent.getStringExtra("PARAM_BATCH_CODE")!!
        batchId = intent.getIntExtra("PARAM_BATCH_ID", -1)
        courseId = intent.getIntExtra("PARAM_COURSE_ID", -1)
        timing = intent.getParcelableExtra<Timing>("PARAM_TIMING")!!
        batchOwnerId = intent.getIntExtra("PARAM_BATCH_OWNER_ID", -1)
        batchOwnerUid = intent.getIntExtra("PARAM_BATCH_OWNER_UID", -1)
        // A missing owner name becomes an empty string before it reaches the presenter.
        batchOwnerName = intent.getStringExtra("PARAM_BATCH_OWNER_NAME")?: ""

        // The presenter receives the batch identity before updateViews and any click can use it.
        presenter.setBatchId(batchId)
        presenter.setBatchDetails(batchCode,batchOwnerUid, batchOwnerName)
        setClickListeners()
        updateViews()
    }

    override fun onDestroy() {
        // Detaching before super.onDestroy keeps the presenter from calling back into a destroyed
        // view.
        presenter.onDetach()
        super.onDestroy()
    }

    /**
     * Edit class page click listeners
     * */
    private fun setClickListeners() {
        binding.layoutSelectDate.setOnClickListener { onSelectDateClick(it) }
        binding.btnSubject.setOnClickListener {
            onSubjectClick(it)
        }
        binding.btnFaculty.setOnClickListener { onFacultyClick(it) }
        binding.btnSave.setOnClickListener { onSaveClick(it) }
        binding.layoutStartTime.setOnClickListener { onStartTimeClick(it) }
        binding.layoutEndTime.setOnClickListener { onEndTimeClick(it) }
    }

    private fun onEndTimeClick(view: View) {
        showEndTimePicker()
    }

    private fun onStartTimeClick(view: View) {
        showStartTimePicker()
    }

    private fun onSaveClick(view: View) {
        saveClass()
    }

    private fun onFacultyClick(view: View) {
        // The faculty picker gets the batch code as its add option id, while the subject picker
        // gets the numeric batch id plus a course id.
        val intent = Intent(this, SelectActivity::class.java)
        intent.putParcelableArrayListExtra("param_selectable_list", presenter.getFaculties())
        intent.putExtra("param_selected_item", presenter.getSelectedFaculty())
        intent.putExtra("param_add_option_type", AppConstants.AddOptionType.Faculty)
        intent.putExtra("param_add_option_id", batchCode)
        // Both pickers share request code 1234, and onActivityResult tells them apart by the add
        // option type that comes back.
        startActivityForResult(intent, 1234)
    }

    private fun onSubjectClick(view: View) {
        val intent = Intent(this, SelectActivity::class.java)
        intent.putParcelableArrayListExtra("param_selectable_list", presenter.getSubjects())
        intent.putExtra("param_selected_item", presenter.getSelectedSubject())
        intent.putExtra("param_add_option_type", AppConstants.AddOptionType.Subject)
        intent.putExtra("param_add_option_id", batchId)
        intent.putExtra("PARAM_ADD_SUBJECT_KEY", "batchId")
        intent.putExtra("PARAM_COURSE_KEY", courseId)
        startActivityForResult(intent, 1234)
    }

    private fun onSelectDateClick(view: View) {
        // The same Calendar seeds the picker with today's date and, through the lambda, collects
        // the chosen date in onDateSet.
        val calendar = Calendar.getInstance()
        val datePicker = DatePickerFragment()
        datePicker.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        // The current moment is passed as the minimum selectable date.
        datePicker.setMinDate(Calendar.getInstance().timeInMillis)
        datePicker.setOnDateSetListener { year: Int, month: Int, day: Int -> onDateSet(calendar, year, month, day) }
        datePicker.show(supportFragmentManager, DatePickerFragment.TAG)
    }

    /**
     * The date is kept only as display text in tvSelectDate, and saveClass sends that text, so its
     * format is what the presenter receives.
     */
    private fun onDateSet(calendar: Calendar, year: Int, month: Int, day: Int) {
        calendar[Calendar.YEAR] = year
        calendar[Calendar.MONTH] = month
        calendar[Calendar.DAY_OF_MONTH] = day
        binding.tvSelectDate.setText(DateUtils2.formatDate(calendar.time, DateUtils2.DISPLAY_DATE_FORMAT))
    }

    private fun onStartTimeSet(hour: Int, minute: Int) {
        // Seconds are always ":00". The presenter stores this full string, while the label shows
        // DateFormatter.formatTime of it, so stored and shown forms differ.
        val startTime = "${DateFormatter.padWithZero(hour.toString())}:${DateFormatter.padWithZero(minute.toString())}" + ":00"
        presenter.setStartTime(startTime)
        val timeToShow = DateFormatter.formatTime(startTime)
        binding.tvStartDate.setText(timeToShow)
    }

    private fun onEndTimeSet(hour: Int, minute: Int) {
        // Mirrors onStartTimeSet but feeds the end time.
        val endTime = "${DateFormatter.padWithZero(hour.toString())}:${DateFormatter.padWithZero(minute.toString())}" + ":00"
        presenter.setEndTime(endTime)
        val timeToShow = DateFormatter.formatTime(endTime)
        binding.tvEndDate.setText(timeToShow)
    }

    private fun showEndTimePicker() {
        hideKeyboard()
        // The picker starts at the presenter's current end time, split by Day.getHour and
        // Day.getMinute; false is passed as setTime's third argument.
        val hour = Day.getHour(presenter.getEndTime())
        val minute = Day.getMinute(presenter.getEndTime())
        val timePickerFragment = TimePickerFragment()
        timePickerFragment.setTime(hour, minute, false)
        timePickerFragment.setOnTimeSetListener { hourOfDay: Int, minute: Int -> onEndTimeSet(hourOfDay, minute) }
        timePickerFragment.show(supportFragmentManager, TimePickerFragment.TAG)
    }

    private fun showStartTimePicker() {
        hideKeyboard()
        // Same as showEndTimePicker, reading and writing the start time instead.
        val hour = Day.getHour(presenter.getStartTime())
        val minute = Day.getMinute(presenter.getStartTime())
        val timePickerFragment = TimePickerFragment()
        timePickerFragment.setTime(hour, minute, false)
        timePickerFragment.setOnTimeSetListener { hourOfDay: Int, minute: Int -> onStartTimeSet(hourOfDay, minute) }
        timePickerFragment.show(supportFragmentManager, TimePickerFragment.TAG)
    }

    private fun updateViews() {
        // All four date and time layouts share one visibility, driven by whether the Timing is a
        // one-time class.
        binding.layoutDate.visibility = ViewUtils.toVisibility(ViewUtils.isYes(timing.isOneTimeClass))
        binding.layoutTime.visibility = ViewUtils.toVisibility(ViewUtils.isYes(timing.isOneTimeClass))
        binding.layoutSelectDate.visibility = ViewUtils.toVisibility(ViewUtils.isYes(timing.isOneTimeClass))
        binding.layoutTimeRange.visibility = ViewUtils.toVisibility(ViewUtils.isYes(timing.isOneTimeClass))

        // A one-time class has no subject choice: its subject name is shown as the class name, and
        // its stored yyyy-MM-dd date is reformatted for display.
        if (ViewUtils.isYes(timing.isOneTimeClass)) {
            binding.layoutSubject.visibility = View.GONE
            binding.btnSubject.visibility = View.GONE
            binding.tvClassName.setText(timing.subjectName)
            binding.tvSelectDate.setText(DateUtils2.convertDateFormat(timing.date, "yyyy-MM-dd", DateUtils2.DISPLAY_DATE_FORMAT))
        } else {
            binding.layoutSubject.visibility = View.VISIBLE
            binding.btnSubject.visibility = View.VISIBLE
            // A regular class's current subject is copied into the presenter so validateInputs can
            // check its id. A null name falls back to the temp label string.
            val subject = NameId()
            subject.name = if(timing.subjectName != null) timing.subjectName else getString(R.string.temp_in_caps)
            subject.id = timing.subjectId
            presenter.setSelectedSubject(subject)
            binding.tvSubject.setText(presenter.getSelectedSubject()?.name)
            binding.tvSubject.setTextColor(resources.getColor(R.color.color_DE000000))
        }
        // The faculty is seeded the same way for both kinds of class, with the same fallback
        // label.
        val faculty = NameId()
        faculty.name = if(timing.facultyName != null) timing.facultyName else getString(R.string.temp_in_caps)
        faculty.id = timing.facultyId

        presenter.setSelectedFaculty(faculty)

        // In this mode the stored times are converted before being handed to the presenter
        if(presenter.usesClassId()) {
            presenter.setStartTime(DateUtils2.convertTime(timing.start))
            presenter.setEndTime(DateUtils2.convertTime(timing.end))
        } else {
            presenter.setStartTime(timing.start)
            presenter.setEndTime(timing.end)
        }

        binding.tvFaculty.setText(presenter.getSelectedFaculty()?.name)
        binding.tvFaculty.setTextColor(resources.getColor(R.color.color_DE000000))

        // A label is set only when the presenter holds a valid time; otherwise it keeps its layout
        // text, which may leave it empty and fail validation.
        if(ViewUtils.isValid(presenter.getStartTime())) {
            val startTimeToShow = DateFormatter.formatTime(presenter.getStartTime())
            binding.tvStartDate.setText(startTimeToShow)
        }

        if(ViewUtils.isValid(presenter.getEndTime())) {
            val endTimeToShow = DateFormatter.formatTime(presenter.getEndTime())
            binding.tvEndDate.setText(endTimeToShow)
        }
    }

    private fun setupInjection() {
        activityComponent.inject(this)
        presenter.onAttach(this)
    }

    /**
     * The presenter's timing, subject, faculty and network callbacks need no handling on this
     * screen.
     */
    override fun onTimingUpdated() {}

    override fun onSubjectsUpdated() {}

    override fun onFacultiesUpdated() {}

    override fun onNetworkError() {}

    /**
     * Checks run in order and stop at the first failure. Kind-specific checks come first, then
     * end-after-start, then faculty.
     */
    private fun validateInputs(): Boolean {
        if (ViewUtils.isNo(timing.isOneTimeClass)) {
            // Any id of -1 or below counts as not chosen. For example, id -1 is rejected and id 0
            // passes.
            if (presenter.getSelectedSubject() == null || presenter.getSelectedSubject()!!.id <= -1) {
                showMessage(R.string.select_subject)
                return false
            }
        } else {
            // One-time classes are checked through their visible texts, in order: name, date,
            // start time, end time. Both empty-time cases show the same message.
            if (binding.tvClassName.text.isEmpty()) {
                showToast(getString(R.string.select_class_name))
                return false
            } else if (binding.tvSelectDate.text.isEmpty()) {
                showToast(getString(R.string.select_date))
                return false
            } else if (binding.tvStartDate.text.isEmpty()) {
                showToast(getString(R.string.select_start_end_time))
                return false
            } else if (binding.tvEndDate.text.isEmpty()) {
                showToast(getString(R.string.select_start_end_time))
                return false
            }
        }

        // This check applies to both one-time and regular classes.
        if (!presenter.isEndTimeAfterStartTime()) {
            showToast(getString(R.string.end_time_should_be_after_start_time))
            return false
        }

        // A faculty is required for every class, with the same id rule as the subject.
        if (presenter.getSelectedFaculty() == null || presenter.getSelectedFaculty()!!.id <= -1) {
            showMessage(R.string.select_faculty)
            return false
        }
        return true
    }

    private fun saveClass() {
        if (validateInputs()) {
            // One-time classes also send their name and date; regular ones only their id
            if (ViewUtils.isYes(timing.isOneTimeClass)) {
                // The edited name and the displayed date text are sent together with the class id
                // and the Timing's one-time flag.
                presenter.updateClass(timing.classId, batchId,binding.tvClassName.text.toString(), binding.tvSelectDate.text.toString(),timing.isOneTimeClass)
            } else {
                // usesClassId decides whether the Timing's classId or its id identifies the class,
                // matching the time conversion in updateViews.
                if(presenter.usesClassId()) {
                    presenter.updateClass(timing.classId, batchId,null, null,AppConstants.YesNo.NO.value)
                } else {
                    presenter.updateClass(timing.id, batchId,null, null,AppConstants.YesNo.NO.value)
                }
            }
        }
    }

    /**
     * Runs after the presenter reports a successful save; the caller receives RESULT_OK with an
     * empty Intent.
     */
    override fun onClassSaved() {
        Analytics.logEvent("Timetable_edit class save click",getAnalyticsParams(),this)
        showMessage(R.string.class_uploaded_successfully)
        setResult(RESULT_OK, Intent())
        finish()
    }

    /**
     * Batch id and code are logged when a batch id is present, and the course id otherwise.
     */
    private fun getAnalyticsParams(): HashMap<String, Any?> {
        val map = HashMap<String, Any?>()
        if(batchId!=-1){
            map["BatchId"] = batchId
            map["BatchCode"] = batchCode
        }
        else{
            map["CourseId"] = courseId
        }
        // The tutor id is added only when the presenter reports a tutor user.
        if(presenter.isTutor()){
            map["tutorId"] = presenter.getDataManager().getTutorId()
        }
        return map
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar home button closes the screen without setting a result.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == 1234) {
            // The returned add option type decides whether the subject or the faculty state is
            // updated.
            val addOptionType = intent?.getSerializableExtra("param_add_option_type") as AppConstants.AddOptionType

            when (resultCode) {
                RESULT_OK -> {
                    if(addOptionType == AppConstants.AddOptionType.Subject) {
                        presenter.setSubjects(
                            intent!!.getParcelableArrayListExtra<NameId>("param_selectable_list")
                                ?: ArrayList()
                        )
                        // The returned selection replaces the presenter's choice, and the label is
                        // refreshed from it.
                        presenter.setSelectedSubject(intent.getParcelableExtra("param_selected_item"))

                        binding.tvSubject.setText(presenter.getSelectedSubject()?.name)
                        binding.tvSubject.setTextColor(resources.getColor(R.color.color_DE000000))
                    } else if(addOptionType == AppConstants.AddOptionType.Faculty) {
                        presenter.setFaculties(
                            intent!!.getParcelableArrayListExtra<NameId>("param_selectable_list")
                                ?: ArrayList()
                        )
                        // Same as the subject branch, for the faculty list, selection and label.
                        presenter.setSelectedFaculty(intent.getParcelableExtra("param_selected_item"))

                        binding.tvFaculty.setText(presenter.getSelectedFaculty()?.name)
                        binding.tvFaculty.setTextColor(resources.getColor(R.color.color_DE000000))
                    }
                }

                // On cancel the current selection is kept, but the returned list still replaces
                // the presenter's list, or an empty list if none came back.
                RESULT_CANCELED -> {
                    if(addOptionType == AppConstants.AddOptionType.Subject) {
                        presenter.setSubjects(
                            intent!!.getParcelableArrayListExtra<NameId>("param_selectable_list")
                                ?: ArrayList()
                        )
                    } else if(addOptionType == AppConstants.AddOptionType.Faculty) {
                        presenter.setFaculties(
                            intent!!.getParcelableArrayListExtra<NameId>("param_selectable_list")
                                ?: ArrayList()
                        )
                    }
                }
            }
        }
    }
}

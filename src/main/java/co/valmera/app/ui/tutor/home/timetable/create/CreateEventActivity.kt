/*
 * Lets a tutor create a timetable event or edit an existing one; the mode comes from the
 * PARAM_IS_UPDATING intent extra. In edit mode, fields are prefilled from intent extras and the
 * batch field is locked. In create mode, tapping the batch field has the presenter fetch batches,
 * which come back through onBatchesSelected, then opens SelectMultiItemActivity; the choice
 * returns in onActivityResult. A date picker chains into a time picker, and both write into the
 * shared calendar. saveEvent validates the form and calls the presenter, whose callbacks set
 * RESULT_OK and finish. Dependencies must be injected and the view attached before any presenter
 * call.
 */
package co.valmera.app.ui.tutor.home.timetable.create

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem

import androidx.appcompat.widget.Toolbar

import createevent.CreateEventView
import createevent.MvpPresenter

import co.valmera.app.R
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.multiitemselector.SelectMultiItemActivity

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import javax.inject.Inject

import androidx.core.content.ContextCompat

import pickers.DatePickerFragment
import pickers.TimePickerFragment

import databinding.ActivityCreateEventBinding

import helpers.DateFormatter

class CreateEventActivity : BaseActivity(), CreateEventView {

    lateinit var binding: ActivityCreateEventBinding

    @Inject
    lateinit var presenter: MvpPresenter<CreateEventView>

    /**
     * Null until batches are first delivered, so onBatchFieldClick uses it to decide between
     * fetching and reopening the selector. saveEvent also checks it.
     */
    var selectedBatches: ArrayList<BatchBaseModel>? = null
    /**
     * Stays 0 in create mode; it is set only from PARAM_EVENT_ID when editing.
     */
    var eventId = 0

    companion object
    /**
     * Holds the chosen date and time. It starts at the current moment, is overwritten by the edit
     * prefill and both pickers, and saveEvent reads it.
     */
    var calendar: Calendar = Calendar.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCreateEventBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // This runs before initView so the presenter is injected and attached before any listener
        // can call it.
        injectDependencies()
        initView()
    }

    fun initView() {
        setupToolbar()
        // Edit mode needs all five extras. If any is missing, a toast is shown and the early
        // return skips setListeners, leaving the form with no listeners.
        if (intent.getBooleanExtra("PARAM_IS_UPDATING", false)) {
            if (intent.hasExtra("PARAM_BATCH_NAME") && intent.hasExtra("PARAM_EVENT_NAME")
                && intent.hasExtra("PARAM_EVENT_DATE") && intent.hasExtra("PARAM_EVENT_TIME")
                && intent.hasExtra("PARAM_EVENT_ID")
            ) {
                binding.batchField.text = intent.getStringExtra("PARAM_BATCH_NAME")
                binding.batchField.isClickable = false
                binding.batchField.setTextColor(
                    ContextCompat.getColor(this, R.color.colorSecondaryText)
                )
                binding.eventName.setText(intent.getStringExtra("PARAM_EVENT_NAME"))

                eventId = intent.getIntExtra("PARAM_EVENT_ID", 0)

                // Date and time extras are joined through the string resource, then parsed with
                // DateFormatter's pattern. If parsing fails, the calendar keeps the current moment
                // and the date-time field is not filled.
                val dateFormat: DateFormat = SimpleDateFormat(DateFormatter.getDateTimePattern(), Locale.getDefault())
                try {
                    val date = String.format(
                        this.getString(R.string.comma_separated_full_date_time),
                        intent.getStringExtra("PARAM_EVENT_DATE"),
                        intent.getStringExtra("PARAM_EVENT_TIME")
                    )

                    calendar.time = dateFormat.parse(date)
                    binding.dateTimeField.setText(DateFormatter.formatTime(calendar.time.time))
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
            } else {
                showToast(getString(R.string.error_editing))
                return
            }
        }
        setListeners()
    }

    fun setListeners() {
        // The batch cannot be changed when editing, so the click listener is added only in create
        // mode.
        if (!intent.getBooleanExtra("PARAM_IS_UPDATING", false)) {
            binding.batchField.setOnClickListener {
                onBatchFieldClick()
            }
        }

        binding.dateTimeField.setOnClickListener {
            showDatePicker()
        }

        binding.saveButton.setOnClickListener {
            saveEvent()
        }
    }

    /**
     * If batches are already held, the selector reopens with them. Otherwise the presenter fetches
     * them and onBatchesSelected opens the selector after storing them.
     */
    fun onBatchFieldClick() {
        if (selectedBatches != null) {
            launchBatchSelector()
        } else {
            presenter.fetchBatches()
        }
    }

    fun saveEvent() {
        if (TextUtils.isEmpty(binding.eventName.text)) {
            showMessage(getString(R.string.name_cannot_be_empty))
            return
        }

        // This fails only while the field still shows its placeholder and nothing is selected. In
        // edit mode the field shows the batch name, so it passes.
        if (binding.batchField.text.toString() == getString(R.string.select_batch) && selectedBatches == null) {
            showMessage(getString(R.string.select_batch_exclamation))
            return
        }

        // The placeholder text means no time was picked. In edit mode the prefilled time replaces
        // it.
        if (binding.dateTimeField.text.toString() == getString(R.string.select_time)) {
            showMessage(getString(R.string.select_event_time))
            return
        }

        val eventName = binding.eventName.text.toString()
        // HH gives 24-hour time, so a 9:05 pm pick is written with hour 21 and minute 05. The
        // pickers never reset seconds, so the seconds part keeps whatever the calendar held.
        val eventDateTime = DateFormatter.format(calendar.time.time, "yyyy-MM-dd HH:mm:ss")

        if (intent.getBooleanExtra("PARAM_IS_UPDATING", false)) {
            presenter.updateEvent(eventId, eventDateTime, eventName, binding.notifyCheckbox.isChecked)
        } else {
            presenter.createEvent(eventName, selectedBatches, eventDateTime, binding.notifyCheckbox.isChecked)
        }
    }

    fun showDatePicker() {
        val datePickerDialog = DatePickerFragment()
        datePickerDialog.setDate(
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )
        datePickerDialog.setMinDate(java.util.Calendar.getInstance().timeInMillis)
        // The date is written into the calendar first, and the time picker opens right after, so
        // both steps always run together.
        datePickerDialog.setOnDateSetListener { year, month, day ->
            calendar.set(Calendar.YEAR, year)
            calendar.set(Calendar.MONTH, month)
            calendar.set(Calendar.DAY_OF_MONTH, day)
            showTimePicker()
        }

        datePickerDialog.show(supportFragmentManager, DatePickerFragment.TAG)
    }

    fun showTimePicker() {
        val timePickerDialog = TimePickerFragment()
        timePickerDialog.setTime(
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
            false
        )
        // The presenter checks the chosen hour and minute against the calendar's date. If the time
        // is rejected, the calendar is left unchanged and the picker reopens until a valid time is
        // chosen or the picker is dismissed.
        timePickerDialog.setOnTimeSetListener { hour, minute ->
            if (presenter.isInvalidEventTime(calendar, hour, minute)) {
                showToast(getString(R.string.event_time_after_current_time))
                showTimePicker()
            } else {
                calendar.set(Calendar.HOUR_OF_DAY, hour)
                calendar.set(Calendar.MINUTE, minute)
                binding.dateTimeField.setText(DateFormatter.formatTime(calendar.time.time))
            }
        }
        timePickerDialog.show(supportFragmentManager, TimePickerFragment.TAG)
    }

    /**
     * Reports success and closes only when the event was created; a failure is told and the screen
     * stays. isLocal is not read.
     */
    override fun onEventCreated(success: Boolean, isLocal: Boolean?) {
        if (!success) {
            showToast(getString(R.string.api_default_error))
            return
        }
        showToast(getString(R.string.event_created_successfully))
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    /**
     * The presenter delivers the fetched batches here. Storing them lets later clicks skip the
     * fetch.
     */
    override fun onBatchesSelected(batches: ArrayList<BatchBaseModel>?) {
        this.selectedBatches = batches
        launchBatchSelector()
    }

    override fun onBatchSelectionError() {
        showMessageRes(R.string.select_batch_exclamation)
    }

    fun launchBatchSelector() {
        val selectMultiItemActivityIntent = Intent(this, SelectMultiItemActivity::class.java)
        // The whole held list goes to the selector under param_selectable_list. The selector's
        // answer arrives in onActivityResult under request code 1234.
        selectMultiItemActivityIntent.putParcelableArrayListExtra("param_selectable_list", selectedBatches)
        startActivityForResult(selectMultiItemActivityIntent, 1234)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            1234 -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The returned PARAM_ITEMS list replaces the held batches and becomes what
                    // createEvent receives. The presenter builds the field's text from it.
                    this.selectedBatches = data.getParcelableArrayListExtra("PARAM_ITEMS")
                    binding.batchField.text = presenter.getSelectedBatchesText(selectedBatches)
                }
            }
        }
    }

    fun setupToolbar() {
        // If the layout has no toolbar, apply is skipped and the null-safe supportActionBar calls
        // do nothing.
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar?.apply {
            setNavigationIcon(R.drawable.ic_arrow_back)
            setSupportActionBar(this)
        }
        supportActionBar?.setTitle(R.string.create_event)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    fun injectDependencies() {
        getActivityComponent().inject(this)
        presenter.attachView(this)
    }

    /**
     * Unlike onEventCreated, this callback has no failure flag; it always reports success and
     * closes with RESULT_OK.
     */
    override fun onEventUpdated() {
        showToast(getString(R.string.event_updated_successfully))
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }
}

/*
 * Lets the user pick a test's date and time, shows both, and hands them with the SMS choice to the
 * host activity on submit. onAttach takes the activity as the listener when it implements
 * TestDetailsListener. setUpViews reads the test, the starting date and time, and the update flag
 * from the arguments. The two pickers edit private copies of the passed Calendars and refresh the
 * labels through showDateTime. Submit calls setSendSms first. It then calls setStartDate,
 * setEndDate and saveTimings for an update, or setDateCalendar, setTimeCalendar and submitTest for
 * a new test.
 */
package testdetails

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.ui.base.BaseFragment
import databinding.FragmentTestDetailsBinding
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * A test's date and time (picked with the date and time pickers) and whether the students get an
 * SMS. Saving hands them to the screen: the create screen saves the new test, the update screen
 * the changed time.
 */
class TestDetailsFragment : BaseFragment() {

    /** The create and update test screens, given the picked date, time and SMS choice. */
    interface TestDetailsListener {
        /**
         * Every method has an empty default body, so a host overrides only what it needs and the
         * rest do nothing.
         */
        fun setDateCalendar(calendar: Calendar) {}
        fun setTimeCalendar(calendar: Calendar) {}
        fun setStartTimeCalendar(calendar: Calendar) {}
        fun setEndTimeCalendar(calendar: Calendar) {}
        fun setResultTimeCalendar(calendar: Calendar) {}
        fun submitTest() {}
        fun setStartDate(startDate: Calendar) {}
        fun setEndDate(endDate: Calendar) {}
        fun setStartTime(start: Calendar) {}
        fun setEndTime(end: Calendar) {}
        fun setResultTime(resultTime: Calendar) {}
        fun saveTimings() {}
        fun setSendSms(sendSms: Boolean) {}
        fun setResultSms(resultSms: Boolean) {}
        fun setResultCheck(resultCheck: Int) {}
        fun setNumberOfAttempts(attempts: Long) {}
    }

    private var binding: FragmentTestDetailsBinding? = null
    private var listener: TestDetailsListener? = null
    /**
     * Assigned in setUpViews; showDateTime and the pickers read it only after that, because
     * reading it earlier throws.
     */
    private lateinit var date: Calendar
    private lateinit var time: Calendar

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Null when the host does not implement the interface; submit then does nothing.
        listener = context as? TestDetailsListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentTestDetailsBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun setUpViews(view: View) {
        val binding = binding ?: return
        val args = arguments ?: return
        val isUpdate = args.getBoolean(ARG_UPDATE)
        val test = args.getParcelable<TestBaseModel>(ARG_TEST)
        // The passed Calendar is cloned so that picking doesn't change the caller's object. With
        // no date argument it starts from the current moment.
        date = (args.getSerializable(ARG_DATE) as? Calendar)?.clone() as? Calendar ?: Calendar.getInstance()
        // With no time argument the time starts as a copy of the date, so it shows the date's
        // clock time.
        time = (args.getSerializable(ARG_TIME) as? Calendar)?.clone() as? Calendar ?: date.clone() as Calendar
        binding.cbSendSms.isChecked = test?.sendSMS ?: false
        showDateTime()
        binding.tvTestDate.setOnClickListener {
            DatePickerDialog(requireContext(), { _, year, month, day ->
                date.set(year, month, day)
                showDateTime()
            }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).show()
        }
        binding.tvTestTime.setOnClickListener {
            // The picker runs in 12-hour mode (false), in line with the hh:mm a label. Only hour
            // and minute of time change; its date part and seconds stay as they were.
            TimePickerDialog(requireContext(), { _, hour, minute ->
                time.set(Calendar.HOUR_OF_DAY, hour)
                time.set(Calendar.MINUTE, minute)
                showDateTime()
            }, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), false).show()
        }
        binding.btnSubmit.setOnClickListener {
            val listener = listener ?: return@setOnClickListener
            listener.setSendSms(binding.cbSendSms.isChecked)
            if (isUpdate) {
                // The host gets these same Calendar objects, not copies, so a later pick still
                // changes what it holds.
                listener.setStartDate(date)
                listener.setEndDate(time)
                listener.saveTimings()
            } else {
                listener.setDateCalendar(date)
                listener.setTimeCalendar(time)
                listener.submitTest()
            }
        }
    }

    private fun showDateTime() {
        // Month names and the AM/PM marker stay English whatever the device locale.
        binding?.tvTestDate?.text = SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).format(date.time)
        binding?.tvTestTime?.text = SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(time.time)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    companion object {
        const val TAG = "TestDetailsFragment"
        private const val ARG_TEST = "param_test"
        private const val ARG_BATCH = "param_batch"
        private const val ARG_DATE = "param_date"
        private const val ARG_TIME = "param_time"
        private const val ARG_UPDATE = "param_is_update"

        @JvmStatic
        fun newInstance(batch: BatchBaseModel?, test: TestBaseModel?, date: Calendar?, time: Calendar?, startTime: Calendar?,
                        endTime: Calendar?, resultTime: Calendar?, isUpdate: Boolean) = TestDetailsFragment().apply {
            arguments = Bundle().apply {
                putParcelable(ARG_TEST, test)
                putParcelable(ARG_BATCH, batch)
                putSerializable(ARG_DATE, date)
                putSerializable(ARG_TIME, time)
                putBoolean(ARG_UPDATE, isUpdate)
            }
        }
    }
}

/*
 * Shows one enquiry, its list of follow-up activities and the actions a user can take on them.
 * onCreate checks the launch extras, then injects and attaches the presenter, and only then builds
 * the views, because the adapter, the status sheet and the first fetch all use the presenter. Each
 * action sends a request through the presenter. Results come back through the EnquiryDetailsView
 * callbacks, which update the shared enquiry field and rebind the screen. The hasChanges flag is
 * set by status changes, edits and new activities, and it decides whether the back button returns
 * RESULT_OK or RESULT_CANCELED.
 */
package co.valmera.app.ui.tutor.enquiry.details

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.TutorBaseModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.enquiry.Enquiry
import co.valmera.app.data.model.enquiry.EnquiryActivity
import co.valmera.app.data.model.enquiry.EnquiryListActivityModel
import co.valmera.app.data.model.enquiry.EnquiryStatus
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.multiitemselector.SelectMultiItemActivity
import co.valmera.app.ui.tutor.composemessage.CreateMessageActivity
import co.valmera.app.ui.tutor.enquiry.details.history.EnquiryHistoryActivity
import co.valmera.app.ui.tutor.enquiry.edit.EditEnquiryActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import databinding.ActivityEnquiryDetailsBinding
import dialogs.ConfirmationDialog
import java.util.Calendar
import java.util.Locale
import javax.inject.Inject
import utilities.DeeplinkNavigator
import presentation.EnquiryDetailsView
import presentation.EnquiryPresenter
import pickers.DatePickerFragment
import pickers.TimePickerFragment
import utils.FileUtils
import utils.StringUtils

class EnquiryDetailsActivity : BaseActivity(), EnquiryDetailsView {

    /**
     * Set in injectDependencies. onCreate can finish before that call, so anything run at teardown
     * has to check isInitialized first.
     */
    @Inject
    lateinit var presenter: EnquiryPresenter<EnquiryDetailsView>

    private lateinit var binding: ActivityEnquiryDetailsBinding
    private lateinit var activityAdapter: EnquiryActivityAdapter

    /**
     * This is internal so EnquiryDeleteCallback can read the id. onEnquiryLoaded and the
     * edit-screen result replace the whole object, while onStatusChanged changes only its status.
     */
    internal var enquiry: Enquiry? = null
    private var currentTutor: TutorBaseModel? = null
    private var statusSheet: BottomSheetDialog? = null
    /**
     * The date picker and the time picker share this calendar. The date is written in first and
     * the time is added later. It keeps the last chosen values, so the next picker opens on them
     * instead of on now.
     */
    private val calendar: Calendar = Calendar.getInstance()
    /**
     * This is only forwarded to the edit screen. Nothing on this screen checks it.
     */
    private var isEditable = true
    private var hasChanges = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding=ActivityEnquiryDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A link (SCREEN_ENQUIRY_DETAILS) carries the enquiry's id in its paramOne; the enquiry is
        // then loaded from the backend.
        val link = intent?.getParcelableExtra<DeeplinkModel>(DeeplinkNavigator.EXTRA_DEEPLINK)?.paramOne?.toIntOrNull()
        // After a link fills these extras, the enquiry holds nothing but its id. The refresh() at
        // the end of onCreate is what loads the rest.
        link?.let { intent.putExtra("param_enquiry", Enquiry().apply { id = it }).putExtra("PARAM_CURRENT_TUTOR", TutorBaseModel()).putExtra("PARAM_IS_EDITABLE", true) }

        // All three extras must be present. If any is missing, the screen finishes before
        // injection, so presenter stays uninitialised.
        if (intent?.getParcelableExtra<Enquiry>("param_enquiry") == null || !intent.hasExtra("PARAM_CURRENT_TUTOR") || !intent.hasExtra("PARAM_IS_EDITABLE")) {
            showToast(getString(R.string.enquiry_display_error))
            finish()
            return
        }
        enquiry = intent.getParcelableExtra("param_enquiry")
        // The as? cast gives null instead of throwing if the extra is not a TutorBaseModel.
        currentTutor = intent.getSerializableExtra("PARAM_CURRENT_TUTOR") as? TutorBaseModel
        isEditable = intent.getBooleanExtra("PARAM_IS_EDITABLE", false)
        injectDependencies()
        setupViews()
        if (link != null) refresh()
    }

    override fun onDestroy() {
        // Guards the early-finish path in onCreate, where presenter was never injected.
        if (::presenter.isInitialized) presenter.onDetach()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_enquiry_details, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up navigation always returns RESULT_OK, even when nothing changed. The back button
            // below only does that when hasChanges is set.
            android.R.id.home -> finishWithResult()
            R.id.item_edit -> {
                openEdit()
                return true
            }
            R.id.item_delete -> {
                // If checkPermission() ever returns false, control falls out of the when block,
                // and the item is still reported as handled.
                if (checkPermission()) {
                    showDeleteDialog()
                    return true
                }
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onBackPressed() {
        if (hasChanges) finishWithResult() else {
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    override fun openBatchSelection(list: ArrayList<BatchBaseModel>?) {
        // The batch list goes to the picker, and the picker's result comes back under request code
        // 1234. onActivityResult then turns the picked batches into an addStudent call.
        val intent = Intent(this, SelectMultiItemActivity::class.java).putParcelableArrayListExtra("param_selectable_list", list)
        startActivityForResult(intent.putExtra("PARAM_ENQUIRY_ID", enquiry?.id), 1234)
    }

    override fun onStudentAdded() {
        showToast(getString(R.string.student_added))
        fetchActivities()
    }

    override fun onActivitiesLoaded(model: EnquiryListActivityModel?) {
        // The two blocks are wrapped in separate try blocks, so a failure while showing the batch
        // row does not stop the activity list from updating. The batch row is only ever made
        // visible here, never hidden again.
        try {
            model?.enquiryActivityModel?.batchData?.let {
                if (!TextUtils.isEmpty(it)) {
                    binding.includeEnquiry.llBatch.visibility=View.VISIBLE
                    binding.includeEnquiry.tvBatch.text=it
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        try {
            // The guard covers a callback that arrives before setupViews has created the adapter.
            if (::activityAdapter.isInitialized) activityAdapter.setActivities(model?.enquiryActivityModel?.enquiryActivities)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    override fun onEnquiryLoaded(enquiry: Enquiry?) {
        this.enquiry = enquiry
        supportActionBar?.title = enquiry?.name
        // bindEnquiry only ever hides the contact row, so a loaded enquiry starts with it shown.
        binding.includeEnquiry.llContact.visibility = View.VISIBLE
        bindEnquiry()
    }

    /**
     * Only the status value is copied onto the enquiry. The rebind then picks its label and
     * colour.
     */
    override fun onStatusChanged(status: EnquiryStatus?) {
        hasChanges = true
        enquiry?.status = status?.value
        bindEnquiry()
    }

    override fun finishWithResult() {
        setResult(RESULT_OK)
        finish()
    }

    private fun injectDependencies() {
        // Injection has to come before attachView, and both have to come before setupViews, which
        // passes the presenter to the adapter and calls it.
        activityComponent.inject(this)
        presenter.attachView(this)
    }

    private fun setupViews() {
        setupToolbar()
        bindEnquiry()
        ViewCompat.setNestedScrollingEnabled(binding.rvActivities, false)
        binding.rvActivities.setHasFixedSize(true)
        binding.rvActivities.layoutManager = LinearLayoutManager(this)
        // The adapter starts empty and is filled by onActivitiesLoaded after fetchActivities
        // returns.
        activityAdapter = EnquiryActivityAdapter(this, ArrayList(), presenter).apply {
            setOnActivityClickListener(object : EnquiryActivityAdapter.OnActivityClickListener {
                override fun onActivityClick(activity: EnquiryActivity?) {
                    // Tapping an activity opens the sheet for marking it done or missed.
                    if (checkPermission() && activity != null) showActivityMarkSheet(activity)
                }
            })
        }
        binding.rvActivities.adapter = activityAdapter
        setupStatusSheet()
        fetchActivities()
        setupClickListeners()
    }

    private fun setupToolbar() {
        val toolbar = findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)!!
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        supportActionBar?.title = enquiry?.name
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun setupClickListeners() {
        binding.includeEnquiry.ivRefresh.setOnClickListener { refresh() }
        binding.btnUpdateStatus.setOnClickListener { showStatusSheet() }
        binding.includeEnquiry.ivCall.setOnClickListener { dialPhone() }
        binding.includeEnquiry.ivSms.setOnClickListener { sendSms() }
        binding.includeEnquiry.ivHistory.setOnClickListener { openHistory() }
        binding.fabEdit.setOnClickListener { openEdit() }
        binding.includeEnquiry.ivEdit.setOnClickListener { openEdit() }
        binding.btnAddCall.setOnClickListener { addCallActivity() }
        binding.btnAddDemo.setOnClickListener { addDemoActivity() }
        binding.btnAddCounselling.setOnClickListener { addCounsellingActivity() }
    }

    /**
     * Each add method creates an activity with only its type set. Adding then runs as a chain: the
     * date picker, then the time picker, then presenter.updateActivity.
     */
    private fun addCallActivity() {
        if (checkPermission()) {
            val activity = EnquiryActivity().also { it.type = "call" }
            showDatePicker(activity)
        }
    }

    private fun addDemoActivity() {
        if (checkPermission()) {
            val activity = EnquiryActivity().also { it.type = "demo" }
            showDatePicker(activity)
        }
    }

    private fun addCounsellingActivity() {
        if (checkPermission()) {
            val activity = EnquiryActivity().also { it.type = "counselling" }
            showDatePicker(activity)
        }
    }

    // Every action on the enquiry is currently allowed
    private fun checkPermission(): Boolean {
        return true
    }

    /**
     * Every presenter request on this screen passes -1 as the tutor argument when the selected
     * tutor id equals the user's own tutor id. Otherwise it passes the selected tutor id.
     */
    private fun fetchActivities() {
        enquiry?.id?.let {
            presenter.fetchEnquiryActivities(it, if (presenter.selectedTutorId == presenter.ownTutorId) -1 else presenter.selectedTutorId)
        }
    }

    /**
     * The contact row is hidden when either the source or the mobile is empty, and this method
     * never shows it again. onEnquiryLoaded resets it first for that reason.
     */
    private fun bindEnquiry() {
        val details = binding.includeEnquiry
        details.tvName.text = enquiry?.name
        details.tvSubject.text = enquiry?.subject
        if (StringUtils.isTextNotEmpty(enquiry?.source)) {
            details.tvSource.visibility=View.VISIBLE
            details.tvSource.text=enquiry?.source
        } else {
            details.tvSource.visibility=View.GONE
            details.llContact.visibility=View.GONE
        }
        if (StringUtils.isTextNotEmpty(enquiry?.mobile)) {
            details.tvMobile.visibility=View.VISIBLE
            details.tvMobile.text=enquiry?.mobile
        } else  {
            details.llContact.visibility=View.GONE
            details.tvMobile.visibility=View.GONE
        }
        // A status value that EnquiryStatus recognises shows its name and colour. Any other value
        // shows the raw value in upper case with a royal-blue icon. For example, an unrecognised
        // "new" would show "NEW". A null status leaves the text empty.
        EnquiryStatus.valueOfStatusValue(enquiry?.status, this)?.let {
            binding.tvStatus.text = it.name
            binding.ivStatus.setColorFilter(Color.parseColor(it.colorCode))
        } ?: run {
            binding.tvStatus.text = enquiry?.status?.uppercase(Locale.getDefault())
            binding.ivStatus.setColorFilter(ContextCompat.getColor(this, R.color.royalblue))
        }
        if (!TextUtils.isEmpty(enquiry?.assignedLeadName)) {
            details.tvAssignedTo.visibility=View.VISIBLE
            // The assigned name is formatted into the assigned_to_someone string resource.
            details.tvAssignedTo.text=String.format(Locale.getDefault(), getString(R.string.assigned_to_someone), enquiry?.assignedLeadName)
        } else {
            details.tvAssignedTo.visibility=View.GONE
        }
        if (!TextUtils.isEmpty(enquiry?.notes)) {
            binding.tvNotes.text=enquiry?.notes
        } else {
            binding.tvNotes.text=getString(R.string.no_notes_provided)
        }
    }

    /**
     * The picker opens on the calendar's current hour and minute.
     */
    private fun showTimePicker(activity: EnquiryActivity) {
        val timePicker = TimePickerFragment()
        timePicker.setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false)
        timePicker.setOnTimeSetListener(object : TimePickerFragment.OnTimePickerListener {
            override fun onTimeSet(hour: Int, minute: Int) {
                // An overlapping time shows a toast and opens a new time picker for the same
                // activity. The calendar is not changed until a time passes this check.
                if (presenter.isTimeOverlapping(calendar, hour, minute)) {
                    showToast(getString(R.string.enquiry_time_alert_msg))
                    showTimePicker(activity)
                    return
                }
                calendar.set(Calendar.HOUR_OF_DAY, hour)
                calendar.set(Calendar.MINUTE, minute)
                // The chosen time is saved into endTime, and the same activity is then sent to the
                // presenter.
                activity.endTime = presenter.formatTime(calendar)
                // The flag is set before the request result is known, so leaving the screen
                // returns RESULT_OK even if the update later fails.
                hasChanges = true
                enquiry?.id?.let {
                    presenter.updateActivity(it, activity, if (presenter.selectedTutorId == presenter.ownTutorId) -1 else presenter.selectedTutorId)
                }
            }
        })
        timePicker.show(supportFragmentManager, TimePickerFragment.TAG)
    }

    private fun showDatePicker(activity: EnquiryActivity) {
        val datePicker = DatePickerFragment()
        datePicker.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        // The upper limit is the current moment, so activities can only be dated today or earlier.
        datePicker.setMaxDate(Calendar.getInstance().timeInMillis)
        datePicker.setOnDateSetListener(object : DatePickerFragment.OnDatePickerListener {
            override fun onDateSet(year: Int, month: Int, dayOfMonth: Int) {
                // The chosen date is written into the shared calendar first, so the time picker
                // and the overlap check both see it.
                calendar.set(Calendar.YEAR, year)
                calendar.set(Calendar.MONTH, month)
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                showTimePicker(activity)
            }
        })
        datePicker.show(supportFragmentManager, DatePickerFragment.TAG)
    }

    private fun showActivityMarkSheet(activity: EnquiryActivity) {
        // A new sheet is built on every tap, and its buttons act on the activity that was tapped.
        val markSheet = BottomSheetDialog(this)
        val inflate = layoutInflater.inflate(R.layout.layout_bottom_sheet_mark_activity, null)
        val llDone: LinearLayout = inflate.findViewById(R.id.ll_mark_done)!!
        val llMissed: LinearLayout = inflate.findViewById(R.id.ll_mark_missed)!!
        llDone.setOnClickListener {
            markSheet.dismiss()
            // The sheet is dismissed before the request is sent. The two buttons differ only in
            // the "done" or "missed" string they pass.
            enquiry?.id?.let { presenter.markActivityStatus(it, activity.id, "done", if (presenter.selectedTutorId == presenter.ownTutorId) -1 else presenter.selectedTutorId) }
        }
        llMissed.setOnClickListener {
            markSheet.dismiss()
            enquiry?.id?.let { presenter.markActivityStatus(it, activity.id, "missed", if (presenter.selectedTutorId == presenter.ownTutorId) -1 else presenter.selectedTutorId) }
        }
        inflate.findViewById<TextView>(R.id.tv_cancel)!!.setOnClickListener { markSheet.dismiss() }
        markSheet.setContentView(inflate)
        markSheet.show()
    }

    private fun refresh() {
        // Called from the refresh icon and after a launch from a link.
        presenter.refreshEnquiry()
    }

    private fun dialPhone() {
        FileUtils.dialPhone(this, enquiry?.mobile)
    }

    private fun sendSms() {
        val intent = Intent(this, CreateMessageActivity::class.java).putExtra("param_message_type", "TYPE_ENQUIRY_SMS")
        // This passes the enquiry id, the tutor argument worked out as in fetchActivities, and the
        // mobile number to the message screen.
        startActivityForResult(intent.putExtra("PARAM_ENQUIRY_ID", enquiry?.id).putExtra("CARETAKER_TUTOR_ID", if (presenter.selectedTutorId == presenter.ownTutorId) -1 else presenter.selectedTutorId).putExtra("PARAM_ENQUIRY_MOBILE", enquiry?.mobile), 69)
    }

    private fun showStatusSheet() {
        // statusSheet is built in setupStatusSheet. The safe call keeps this a no-op before then.
        if (checkPermission()) statusSheet?.show()
    }

    private fun showDeleteDialog() {
        val confirmationDialog = ConfirmationDialog.newInstance(getString(R.string.cancel), getString(R.string.delete), getString(R.string.delete_enquiry_alert_msg), getString(R.string.delete_enquiry_confirmation_msg))
        // The callback holds both the dialog and this activity, so it can dismiss the dialog and
        // reach the presenter.
        confirmationDialog.setListener(EnquiryDeleteCallback(confirmationDialog, this))
        confirmationDialog.show(supportFragmentManager, ConfirmationDialog.TAG)
    }

    private fun setupStatusSheet() {
        // The status sheet is built once, from the full list in EnquiryStatus.getEnquiryStatuses,
        // and reused on every show.
        statusSheet = BottomSheetDialog(this)
        val inflate = layoutInflater.inflate(R.layout.layout_bottom_sheet_update_status, null)
        val rv = inflate.findViewById<RecyclerView>(R.id.rv_statuses)!!
        rv.setHasFixedSize(true)
        rv.layoutManager = LinearLayoutManager(this)
        val statusAdapter = EnquiryStatusAdapter(this, EnquiryStatus.getEnquiryStatuses(this))
        statusAdapter.setOnStatusClickListener(object : EnquiryStatusAdapter.StatusClickListener {
            override fun onStatusClick(status: EnquiryStatus?) {
                statusSheet?.dismiss()
                // Tapping a status dismisses the sheet before sending updateStatus.
                // onStatusChanged then applies the new value on screen.
                enquiry?.id?.let { presenter.updateStatus(it, status, if (presenter.selectedTutorId == presenter.ownTutorId) -1 else presenter.selectedTutorId) }
            }
        })
        rv.adapter = statusAdapter
        inflate.findViewById<TextView>(R.id.tv_cancel)!!.setOnClickListener { statusSheet?.dismiss() }
        statusSheet?.setContentView(inflate)
    }

    private fun openHistory() {
        // The history screen gets the current enquiry object and is started without asking for a
        // result.
        val intent = Intent(this, EnquiryHistoryActivity::class.java)
        intent.putExtra("param_enquiry", enquiry)
        startActivity(intent)
    }

    private fun openEdit() {
        if (checkPermission()) {
            val intent = Intent(this, EditEnquiryActivity::class.java)
            intent.putExtra("param_enquiry", enquiry)
            intent.putExtra("PARAM_IS_EDITABLE", isEditable)
            // The result comes back under request code 9055 with the edited enquiry, which is
            // handled in onActivityResult.
            startActivityForResult(intent, 9055)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 9055 && resultCode == RESULT_OK) {
            hasChanges = true
            // The returned enquiry replaces the current one outright. If the extra is missing,
            // enquiry becomes null and the screen rebinds blank.
            enquiry = data?.getParcelableExtra("param_enquiry")
            bindEnquiry()
        } else if (requestCode == 1234 && resultCode == RESULT_OK) {
            // Adding a student needs both a name and a mobile. If either is missing, nothing is
            // sent.
            if (enquiry?.name == null || enquiry?.mobile == null) {
                showToast(getString(R.string.not_enough_details))
            } else {
                enquiry?.id?.let {
                    presenter.addStudent(enquiry?.name, enquiry?.mobile, data?.getParcelableArrayListExtra<BatchBaseModel>("PARAM_ITEMS"), it)
                }
            }
        }
    }

    companion object
}

/*
 * Shows one batch's class timings for a single selected day, with a horizontal day strip, a date
 * picker, a debounced search box, paged loading, and edit or remove actions from a bottom sheet.
 * Intent extras supply the batch id, owner, code and creation date, and viewModel.selectedDay
 * decides which day is requested. A change of day, a new search text, pull-to-refresh, resume, or
 * a successful create, update or delete calls refreshTimings(true) to reload from the first page.
 * Scrolling to the end calls refreshTimings(false) for the next page. Results arrive through
 * timingsStatus as a pair of clear flag and list, and showTimings or showEmptyState renders them.
 */
package co.valmera.app.ui.tutor.batchTimings.batchTimingsWithCalender

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import co.valmera.app.R
import co.valmera.app.data.model.batch.overview.Timing
import co.valmera.app.data.model.calendarview.VerticalDayModelSelected
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.bottomSheet.MyBottomSheetDTO
import co.valmera.app.ui.custom.ScrollCenterLayoutManager
import co.valmera.app.ui.tutor.createclass.CreateClassActivity
import co.valmera.app.ui.tutor.createclass.UpdateClassActivity
import viewmodel.BatchTimingsViewModel
import co.valmera.app.ui.base.ResourceState
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import utils.ViewUtils
import utils.DateUtils2
import utils.FileUtils
import helpers.ImageLoader
import optionsheet.BottomSheetHelper
import optionsheet.BottomSheetListener
import views.SpaceItemDecoration
import dialogs.ConfirmDialog
import pickers.DatePickerFragment
import databinding.CreateBroadcastBinding
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import adapters.DayAdapter

/**
 * Serves as the row-options listener for BatchTimingAdapter and as the click listener for the
 * bottom sheet, so the options flow starts and ends in this class.
 */
class BatchTimingsWithCalender : BaseActivity(), BatchTimingAdapter.TimingActionListener, BottomSheetListener {

    private lateinit var binding: CreateBroadcastBinding
    private lateinit var viewModel: BatchTimingsViewModel
    /**
     * Taken from the intent in setupViews and null when the extra is absent; the created date
     * bounds both the day strip and the date picker.
     */
    private  var batchCreatedDate: String? = null
    private  var batchCode: String? = null
    private  var batchOwnerName: String? = null

    /**
     * Stays -1 when the intent carries no owner id, and is forwarded unchanged to the create and
     * update screens.
     */
    private var batchOwnerId: Int = -1
    private var dayAdapter: DayAdapter? = null
    private var adapter: BatchTimingAdapter? = null
    private var bottomSheetHelper: BottomSheetHelper? = null
    private var disposables: CompositeDisposable? = null
    private var searchSubject: PublishSubject<String>? = null

    /**
     * Gives the locale's short weekday name, which is stored in the day model alongside the
     * yyyy-MM-dd key from dateFormat.
     */
    private val dayFormat = SimpleDateFormat("EEE", Locale.getDefault())
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    /**
     * Registered as a property initializer so registration happens before the activity starts.
     * Only RESULT_OK reloads from the first page; a cancelled create leaves the list as it is.
     */
    private var createLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), { actv ->
        if (actv?.resultCode == Activity.RESULT_OK) {
            viewModel.refreshTimings(true)
        }
    })

    /**
     * Same handling as createLauncher, but for results returned by the update screen.
     */
    private var updateLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), { actv ->
        if (actv?.resultCode == Activity.RESULT_OK) {
            viewModel.refreshTimings(true)
        }
    })

    companion object {}

    /**
     * The order matters: binding must exist before any view setup, and bottomSheetHelper must
     * exist before a row's options can open the sheet. setupViewModel must run before setupViews,
     * because setupViews writes batch and day fields into viewModel.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = CreateBroadcastBinding.inflate(layoutInflater)
        setContentView(binding.root)
        bottomSheetHelper = BottomSheetHelper(supportFragmentManager, this)
        setupViewModel()
        setupViews()
    }

    /**
     * Runs after onCreate on first launch and again each time the screen returns, so the first
     * page is reloaded every time the screen becomes visible.
     */
    override fun onResume() {
        super.onResume()
        viewModel.refreshTimings(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The swipe-refresh spinner serves as the single progress indicator for both loading and
     * deleting.
     */
    override fun showProgress2() {
        binding.swipeRefresh.isRefreshing = true
    }

    override fun hideProgress() {
        binding.swipeRefresh.isRefreshing = false
    }

    /**
     * Ids 1 and 2 are the ones assigned in onTimingOptionsClick; any other id does nothing. Both
     * branches act on viewModel.timing, the row chosen by the most recent options click.
     */
    override fun onBottomSheetItemClick(item: MyBottomSheetDTO, tag: String?) {
        when (item.id) {
            1 -> {
                Intent(this, UpdateClassActivity::class.java).apply {
                    putExtra("PARAM_BATCH_CODE", batchCode)
                    putExtra("PARAM_BATCH_ID", viewModel.batchId)
                    putExtra("PARAM_BATCH_OWNER_ID", batchOwnerId)
                    putExtra("PARAM_TIMING", viewModel.timing)
                }.also { updateLauncher.launch(it) }
            }
            2 -> {
                // The sheet is closed before the confirmation dialog opens, so the two do not
                // stack.
                bottomSheetHelper?.dismiss()
                ConfirmDialog(
                    this,
                    1,
                    R.drawable.ic_delete_dialog,
                    getString(R.string.remove_confirmation),
                    getString(R.string.are_you_sure_to_delete_class),
                    getString(R.string.yes_remove),
                    object : ConfirmDialog.ConfirmDialogListener {
                        override fun onPositiveClick(type: Int) {
                            // The outcome is reported through deleteStatus, whose observer reloads
                            // the list on success; a negative click does nothing.
                            viewModel.deleteTiming()
                        }

                        override fun onNegativeClick(type: Int) {}
                    }
                ).show()
            }
        }
    }

    /**
     * Storing classId and timing in viewModel is how the later bottom-sheet click knows which row
     * to edit or delete.
     */
    override fun onTimingOptionsClick(adapterPosition: Int, timing: Timing) {
        viewModel.classId = timing.classId
        viewModel.timing = timing
        val menuItems = ArrayList<MyBottomSheetDTO>()

        menuItems.add(
            MyBottomSheetDTO(
                getString(R.string.edit_class),
                R.drawable.ic_edit_pencil_grey,
                1
            )
        )
        menuItems.add(
            MyBottomSheetDTO(
                getString(R.string.remove_class),
                R.drawable.ic_chat_delete_new,
                2
            )
        )

        bottomSheetHelper?.show(menuItems, adapterPosition.toString())
    }

    /**
     * The ViewModel is scoped to this activity, so it is kept across configuration changes.
     */
    private fun setupViewModel() {
        viewModel =
            ViewModelProvider(this, vmFactory).get(BatchTimingsViewModel::class.java)
        activityComponent.inject(this)
    }

    /**
     * Observers are attached before any refresh can be triggered. selectedDay is set to today on
     * every call, so on recreation it replaces any day held in the retained viewModel.
     */
    private fun setupViews() {
        observeViewModel()
        batchCreatedDate = intent?.getStringExtra("PARAM_BATCH_CREATED_DATE")
        // Both a missing extra and a null intent give -1.
        viewModel.batchId = intent?.getIntExtra("PARAM_BATCH_ID", -1) ?: -1
        batchOwnerId = intent?.getIntExtra("PARAM_BATCH_OWNER_ID", -1) ?: -1
        batchCode = intent.getStringExtra("PARAM_BATCH_CODE")
        batchOwnerName = intent.getStringExtra("PARAM_BATCH_OWNER_NAME")

        viewModel.selectedDay = createSelectedDayFromNow()

        binding.timingsList.layoutManager = LinearLayoutManager(this)
        adapter = BatchTimingAdapter(arrayListOf(), this)
        binding.timingsList.adapter = adapter
        binding.timingsList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                // This is true when the last row is visible and more pages exist. For example,
                // with 20 rows and a last visible position of 19, 19 + 1 == 20 asks for the next
                // page. The check runs on every scroll callback while the last row stays on
                // screen.
                if ((layoutManager.findLastVisibleItemPosition() + 1) == binding.timingsList.adapter?.itemCount && viewModel.hasMorePages) {
                    viewModel.refreshTimings(false)
                }
            }
        })

        binding.dayStrip.setHasFixedSize(true)
        binding.dayStrip.layoutManager =
            ScrollCenterLayoutManager(this, RecyclerView.HORIZONTAL, false)
        // Adds a 16dp horizontal gap between day cells, converted to pixels.
        binding.dayStrip.addItemDecoration(
            SpaceItemDecoration(
                ImageLoader.dpToPx(16f),
                0
            )
        )

        // setupDayStrip returns null when the selected day is not in the generated list, and then
        // no scroll happens.
        setupDayStrip()?.let {
            // Scroll to the index
            binding.dayStrip.scrollToPosition(it)
        }
        setupToolbar()
        setupSearch()
        setupListeners()
    }

    private fun setupListeners() {
        // The date label and the calendar icon both open the same picker.
        binding.dateText.setOnClickListener { showDatePicker() }
        binding.calendarIcon.setOnClickListener { showDatePicker() }

        // Add search icon click listeners to open search
        binding.searchIconLeft.setOnClickListener {
            // Acts only while the SearchView is collapsed. It hides the overlay and expands the
            // view, so a second tap while expanded does nothing.
            if (binding.searchView.isIconified) {
                binding.searchOverlay.visibility = View.GONE
                binding.searchView.isIconified = false
            }
        }

        binding.searchIconRight.setOnClickListener {
            if (binding.searchView.isIconified) {
                binding.searchOverlay.visibility = View.GONE
                binding.searchView.isIconified = false
            }
        }

        binding.searchView.setOnSearchClickListener {
            binding.searchOverlay.visibility = View.GONE
        }

        // Collapses the search view and restores the overlay only when focus is lost with an empty
        // query. A non-empty query keeps the filter visible.
        binding.searchView.setOnQueryTextFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                if (binding.searchView.query.toString().isEmpty()) {
                    binding.searchView.onActionViewCollapsed()
                    binding.searchOverlay.visibility = View.VISIBLE
                }
            }
        }

        binding.swipeRefresh.setOnRefreshListener { viewModel.refreshTimings(true) }

        // Passes the batch data and the selected day to the create screen, and reloads the list
        // when it returns RESULT_OK.
        binding.addButton.setOnClickListener {
            val intent = Intent(this, CreateClassActivity::class.java)
            intent.putExtra("PARAM_BATCH_ID", viewModel.batchId)
            intent.putExtra("PARAM_BATCH_OWNER_NAME", batchOwnerName)
            intent.putExtra("PARAM_BATCH_CODE", batchCode)
            intent.putExtra("PARAM_BATCH_OWNER_ID", batchOwnerId)
            intent.putExtra("PARAM_DATE_SELECTED", viewModel.selectedDay?.date)
            intent.putExtra(
                "PARAM_DAY_SELECTED",
                DateUtils2.instance.getDayIndex(
                    viewModel.selectedDay?.date,
                    "yyyy-MM-dd"
                )
            )
            // Maps the day index to a localized name, with 0 as Sunday through 6 as Saturday. Any
            // other result adds no PARAM_DAY_SELECTED_STR extra.
            when (DateUtils2.instance.getDayIndex(
                viewModel.selectedDay?.date,
                "yyyy-MM-dd"
            )) {
                0 -> intent.putExtra(
                    "PARAM_DAY_SELECTED_STR",
                    getString(R.string.sunday)
                )
                1 -> intent.putExtra(
                    "PARAM_DAY_SELECTED_STR",
                    getString(R.string.monday)
                )
                2 -> intent.putExtra(
                    "PARAM_DAY_SELECTED_STR",
                    getString(R.string.tuesday)
                )
                3 -> intent.putExtra(
                    "PARAM_DAY_SELECTED_STR",
                    getString(R.string.wednesday)
                )
                4 -> intent.putExtra(
                    "PARAM_DAY_SELECTED_STR",
                    getString(R.string.thursday)
                )
                5 -> intent.putExtra(
                    "PARAM_DAY_SELECTED_STR",
                    getString(R.string.friday)
                )
                6 -> intent.putExtra(
                    "PARAM_DAY_SELECTED_STR",
                    getString(R.string.saturday)
                )
            }
            createLauncher.launch(intent)
        }
    }

    /**
     * A null list leaves the adapter unchanged. When the list is non-null, shouldClear decides
     * whether it replaces the current rows or is appended to them.
     */
    private fun showTimings(shouldClear: Boolean, timings: ArrayList<Timing>?) {
        binding.emptyView.visibility = View.GONE
        binding.timingsList.visibility = View.VISIBLE

        timings?.let {
            adapter?.updateTimings(it, shouldClear)
        }

        // Update empty and list visibility
        binding.emptyView.visibility =
            if ((adapter?.itemCount ?: 0) > 0) View.GONE else View.VISIBLE
        binding.timingsList.visibility =
            if ((adapter?.itemCount ?: 0) > 0) View.VISIBLE else View.GONE

        // A non-empty search text switches the message to "no class found" and hides the image.
        if (!TextUtils.isEmpty(viewModel.searchText)) {
            binding.emptyText.text = getString(R.string.no_class_found)
            binding.emptyImage.visibility = View.GONE
        } else {
            binding.emptyImage.visibility = View.VISIBLE
            binding.emptyText.text = getString(R.string.no_classes_yet)
        }
    }

    /**
     * The adapter's rows are not cleared here, only hidden. isSearch is true on the error path,
     * where the message depends on the search text. When it is false, the message is always "no
     * classes yet" and emptyImage keeps its current visibility.
     */
    private fun showEmptyState(isSearch: Boolean?) {
        binding.emptyView.visibility = View.VISIBLE
        binding.timingsList.visibility = View.GONE
        if (ViewUtils.isTrue(isSearch)) {
            if (!TextUtils.isEmpty(viewModel.searchText)) {
                binding.emptyText.text = getString(R.string.no_class_found)
                binding.emptyImage.visibility = View.GONE
            } else {
                binding.emptyImage.visibility = View.VISIBLE
                binding.emptyText.text = getString(R.string.no_classes_yet)
            }
        } else {
            binding.emptyText.text = getString(R.string.no_classes_yet)
        }
    }

    private fun observeViewModel() {
        // A successful delete reloads from the first page; an error only stops the spinner.
        viewModel.deleteStatus.observe(this) {
            when (it.status) {
                ResourceState.LOADING -> showProgress2()
                ResourceState.SUCCESS -> {
                    hideProgress()
                    viewModel.refreshTimings(true)
                }
                ResourceState.ERROR -> hideProgress()
                else -> {}
            }
        }

        viewModel.timingsStatus.observe(this) { resource ->
            when (resource.status) {
                ResourceState.LOADING -> showProgress2()
                ResourceState.SUCCESS -> {
                    hideProgress()
                    // A null or empty page shows the empty state unless it was an appended page,
                    // in which case the adapter's earlier rows stay visible.
                    if ((resource.data?.second == null || resource.data?.second?.isEmpty() == true) && resource.data?.first != false) {
                        showEmptyState(false)
                    } else {
                        // A null flag counts as a fresh first page.
                        val shouldClear = resource.data?.first ?: true
                        showTimings(shouldClear, resource.data?.second)
                    }
                }
                ResourceState.ERROR -> {
                    hideProgress()
                    // Errors use the search-aware empty message.
                    showEmptyState(true)
                }
                else -> {}
            }
        }
    }

    private fun showDatePicker() {
        DatePickerFragment().apply {
            // Pre-selects the current day. Calendar.MONTH is zero-based and is passed through
            // unchanged, which matches how onDateSet later writes month back into Calendar.MONTH.
            val cal = viewModel.parseCalendar(viewModel.selectedDay?.date, "yyyy-MM-dd")
            cal?.let {
                setDate(it.get(Calendar.YEAR), it.get(Calendar.MONTH), it.get(Calendar.DATE))
            }
            // Setting the limit one second past now keeps today selectable.
            setMaxDate(
                Calendar.getInstance().timeInMillis + 1000
            )
            val parsedBatchCreationDate = viewModel.parseCalendar(
                batchCreatedDate,
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
            )

            // The minimum is the batch creation date when it lies in the past, otherwise now. If
            // parseCalendar returns null, no minimum is set.
            if (parsedBatchCreationDate != null) {
                if (parsedBatchCreationDate.timeInMillis < Calendar.getInstance().timeInMillis) {
                    setMinDate(parsedBatchCreationDate.timeInMillis)
                } else {
                    setMinDate(Calendar.getInstance().timeInMillis)
                }
            }
            setOnDateSetListener(object : DatePickerFragment.OnDatePickerListener {
                override fun onDateSet(year: Int, month: Int, day: Int) {
                    // Builds the day model with the same formats and trailing false flag as
                    // createSelectedDayFromNow, so both paths produce comparable models.
                    Calendar.getInstance().apply {
                        set(Calendar.YEAR, year)
                        set(Calendar.MONTH, month)
                        set(Calendar.DAY_OF_MONTH, day)
                        viewModel.selectedDay = VerticalDayModelSelected(
                            dayFormat.format(time),
                            get(Calendar.DATE),
                            dateFormat.format(time),
                            false
                        )
                    }
                    // The strip is rebuilt, because its list and selected index depend on
                    // selectedDay; the first page for the new day is then reloaded.
                    setupDayStrip()?.let {
                        binding.dayStrip.smoothScrollToPosition(it)
                    }
                    viewModel.refreshTimings(true)
                }
            })
        }.show(supportFragmentManager, DatePickerFragment.TAG)
    }

    /**
     * Every call sets a new DayAdapter. The strip comes from FileUtils.getDayList with today, 60,
     * and a reference date, which is the batch creation date or now when that date is missing or
     * unparsable. The method returns the selected index found by viewModel.findSelectedPosition.
     */
    private fun setupDayStrip(): Int? {
        // An empty string is passed when no day is selected.
        binding.dateText.text = viewModel.formatDate(viewModel.selectedDay?.date ?: "")
        // SimpleDateFormat.parse throws NullPointerException when batchCreatedDate is null, i.e.
        // when the intent carried no "PARAM_BATCH_CREATED_DATE", and ParseException when the text
        // does not match this pattern; either case yields null here.
        val parsedBatchCreatedDate = runCatching {
            SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                Locale.getDefault()
            ).parse(batchCreatedDate)
        }.getOrNull()
        val referenceDate = Calendar.getInstance().apply {
            if (parsedBatchCreatedDate != null) {
                time = parsedBatchCreatedDate
            }
        }
        dayAdapter =
            DayAdapter(this, FileUtils.getDayList(Calendar.getInstance(), 60, referenceDate))
        val selectedIndex = dayAdapter?.days?.let { viewModel.findSelectedPosition(it) }
        selectedIndex?.let {
            dayAdapter?.setSelectedPosition(it)
        }
        // A tap stores the tapped day as selectedDay, centres it, updates the label and reloads
        // the first page.
        dayAdapter?.setOnDayClickListener { index ->
            val day = dayAdapter?.days?.get(index)
            day?.let {
                viewModel.selectedDay = it
            }
            binding.dayStrip.smoothScrollToPosition(index)
            binding.dateText.text = day?.date?.let { viewModel.formatDate(it) }
            viewModel.refreshTimings(true)
        }
        binding.dayStrip.adapter = dayAdapter
        return selectedIndex
    }

    /**
     * The up arrow is handled by onOptionsItemSelected, which finishes the activity.
     */
    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.title = getString(R.string.batch_class)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun setupSearch() {
        // Reaches into the AppCompat SearchView's internal plate view by id to paint it white; the
        // safe call skips this if the view is not found.
        val searchPlate =
            binding.searchView.findViewById<View>(androidx.appcompat.R.id.search_plate)
        searchPlate?.setBackgroundColor(
            resources.getColor(
                R.color.white
            )
        )

        binding.searchIconRight.setOnClickListener {
            if (binding.searchView.isIconified) {
                binding.searchOverlay.visibility = View.GONE
                binding.searchView.isIconified = false
            }
        }
        // Each keystroke is sent to the subject, and the query goes out only after 750ms without a
        // new one. For example, typing three letters quickly gives one request. observeOn brings
        // the trimmed text back to the main thread before viewModel is updated.
        searchSubject = PublishSubject.create()
        disposables = CompositeDisposable()
        disposables?.add(
            searchSubject!!.debounce(750, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    viewModel.searchText = it?.toString()?.trim()
                    viewModel.refreshTimings(true)
                }, Throwable::printStackTrace)
        )

        // Returning false lets SearchView run its default close handling after the overlay is
        // shown again.
        binding.searchView.setOnCloseListener {
            binding.searchOverlay.visibility = View.VISIBLE
            false
        }
        binding.searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String) = false

            // Clearing the query also emits, so after the debounce an empty search text reloads
            // the unfiltered list.
            override fun onQueryTextChange(newText: String): Boolean {
                searchSubject?.onNext(newText)
                return true
            }
        })
    }


    /**
     * Builds today's day model with the same formats and flag as the date-picker path; it is the
     * default selected day.
     */
    private fun createSelectedDayFromNow(): VerticalDayModelSelected {
        val todayCal = Calendar.getInstance()
        val dayString = dayFormat.format(todayCal.time)
        val dateString = dateFormat.format(todayCal.time)
        return VerticalDayModelSelected(
            dayString,
            todayCal.get(Calendar.DATE),
            dateString,
            false
        )
    }
}

/*
 * Runs the screen where a tutor picks which students a coupon applies to. It loads students page
 * by page from the presenter and narrows them with a debounced search and a filter bottom sheet.
 * Each user action is appended to eventsArray, which is sent with the submission. onCreate injects
 * dependencies before any presenter call, then reads the intent extras that choose create, edit,
 * course-edit or read-only mode, and only then builds the list so the adapter gets the final
 * selection flag. searchQuery and filterParams are shared by the first load, search, filter and
 * scroll-paging fetches, so every page uses the current criteria.
 */
package co.valmera.app.ui.tutor.couponManagement.couponStudentSelection

import analytics.Analytics
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.coupon.CouponCreateModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel
import co.valmera.app.ui.tutor.couponManagement.coupondetails.CouponDetails
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import couponselection.CouponSelectionModel
import couponselection.CouponStudentSelectionPresenter
import couponselection.CouponStudentSelectionView
import databinding.ActivityCouponStudentSelectionBinding
import genericfilters.FilterItem
import genericfilters.GenericFiltersBottomSheet
import genericfilters.GenericFiltersModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlin.math.abs
import kotlin.math.min

class CouponStudentSelection : BaseActivity(), CouponStudentSelectionView, CouponStudentSelectionAdapter.AdapterCallback {
    private lateinit var binding: ActivityCouponStudentSelectionBinding
    /**
     * Created in setupRecyclerView and null before that, so every use goes through a safe call.
     */
    private var adapter: CouponStudentSelectionAdapter? = null
    private var filtersBottomSheet: GenericFiltersBottomSheet? = null

    /**
     * Receives every trimmed keystroke from the TextWatcher; setupSearch debounces it.
     */
    private var searchSubject: PublishSubject<String>? = null
    /**
     * Disposed in onDestroy so that a pending debounced search cannot reach the presenter after
     * the activity is gone.
     */
    private var searchDisposable: Disposable? = null

    @Inject
    lateinit var presenter: CouponStudentSelectionPresenter<CouponStudentSelectionView>

    private var aboutSheet: BottomSheetDialog? = null
    /**
     * Set only by the first reset fetch, so later searches and filters leave it alone;
     * getSelectAllCount uses it as an upper bound.
     */
    private var totalStudents = 0
    /**
     * Goes from 0 to 1 on the first reset fetch and is never changed again, which tells
     * onStudentsFetched whether that fetch has already been handled.
     */
    private var loadCount = 0
    /**
     * Total count from the most recent reset fetch, meaning the size of the current search and
     * filter result.
     */
    private var selectedCount = 0
    private var couponCreateModel: CouponCreateModel? = null
    private var searchQuery: String? = null
    private var isEditCoupon = false
    private var isCourseEdit = false
    private var couponCode: String? = null
    private var isFromCouponDetails = false

    /**
     * Filter definitions from the presenter; replaced by the sheet's selections when filters are
     * applied.
     */
    private var filterItems = ArrayList<FilterItem>()
    /**
     * Maps a filter key to a bracketed string such as "[3,8]" and is sent with every fetch.
     */
    private var filterParams = HashMap<String, String>()
    private val gson = Gson()
    // Log of the user's selection actions, sent along with the coupon
    private var eventsArray = JsonArray()

    companion object {}

    /**
     * Result of the course-edit submit. A non-null model opens CouponDetails for couponCode as
     * editable; null is treated as failure.
     */
    override fun onStudentsUpdated(couponBaseModel: CouponBaseModel?) {
        if (couponBaseModel != null) {
            showToast(getString(R.string.coupon_students_updated_successfully))
            val intent = Intent(this, CouponDetails::class.java)
            intent.putExtra("PARAM_COUPON_CODE", couponCode)
            intent.putExtra("PARAM_IS_EDITABLE", true)
            startActivity(intent)
        } else {
            showMessageRes(R.string.something_went_wrong)
        }
    }

    /**
     * The coupon_created analytics event is logged only for new coupons, not edits, and tutor_id
     * is added only when the presenter reports a tutor. The details screen is opened with the code
     * from the intent's model, not the code in the response.
     */
    override fun onCouponCreated(couponBaseModel: CouponBaseModel?) {
        if (couponBaseModel != null) {
            val props = HashMap<String, Any>()
            couponBaseModel.data?.coupon?.code?.let { props["coupon_code"] = it }
            props["screen_name"] = "course"

            if (presenter.isTutor()) {
                props["tutor_id"] = presenter.getDataManager().tutorId
            }
            if(isEditCoupon){
                showMessageRes(R.string.coupon_updated_successfully)
            } else {
                showMessageRes(R.string.coupon_created_successfully)
                Analytics.logEvent("coupon_created", props, this)
            }

            val intent = Intent(this, CouponDetails::class.java)
            intent.putExtra("PARAM_COUPON_CODE", couponCreateModel?.code.toString())
            intent.putExtra("PARAM_IS_EDITABLE",true)
            startActivity(intent)
        } else {
            showMessageRes(R.string.something_went_wrong)
        }
    }

    /**
     * A reset replaces the list and a non-reset appends a page. Example: the first load reports
     * 120, so totalStudents and selectedCount are both 120; a later search returning 30 sets only
     * selectedCount to 30. The select-all label goes back to its initial text because the list was
     * replaced.
     */
    override fun onStudentsFetched(isReset: Boolean, couponSelectionModel: CouponSelectionModel) {
         if (isReset) {
            if (loadCount == 0) {
                loadCount++
                totalStudents = couponSelectionModel.data?.totalCount ?: 0
                selectedCount = totalStudents
            } else {
                selectedCount = couponSelectionModel.data?.totalCount ?: 0
            }
            adapter?.selectedCount
            adapter?.setStudents(couponSelectionModel.data?.students)

            binding.tvSelectAll.text = getString(R.string.select_all)
            binding.tvHeading.text = getString(R.string.eligible_students)
            // In read-only mode the heading shows the count from the first load.
            if (isFromCouponDetails) {
                binding.tvStudentList.text =
                    getString(R.string.student_list_num, totalStudents)
            }
        } else {
             adapter?.addStudents(couponSelectionModel.data?.students)
        }
    }

    /**
     * Replaces the whole list, so the sheet always shows the server's definitions; null data
     * leaves it empty.
     */
    override fun onFiltersFetched(genericFiltersModel: GenericFiltersModel) {
        filterItems.clear()
        genericFiltersModel.data?.filters?.let { filterItems.addAll(it) }
    }

    /**
     * Read only once, when setupRecyclerView creates the adapter, so it must be set before that
     * call.
     */
    private var isSelectionEnabled: Boolean = true

    private fun setupRecyclerView() {
        binding.recyclerView.apply {
            // The adapter's click lambda opens the about sheet, which reads the clicked student's
            // fields back from the adapter.
            this@CouponStudentSelection.adapter = CouponStudentSelectionAdapter(this@CouponStudentSelection) {
                showAboutStudents()
            }.also {
                it.setSelectionEnabled(isSelectionEnabled)
            }
            layoutManager = LinearLayoutManager(this@CouponStudentSelection, RecyclerView.VERTICAL, false)
            adapter = this@CouponStudentSelection.adapter

            // Requests the next page (isReset false) once the last item is visible. The isLoading
            // check stops repeated scroll events from sending duplicate requests, and hasMoreItems
            // stops requests after the last page.
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)

                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                    val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                    val adapter = recyclerView.adapter

                    if (adapter != null && lastVisibleItem + 1 == adapter.itemCount
                        && !presenter.isLoading()
                        && presenter.hasMoreItems()
                    ) {
                        presenter.fetchStudents(false, searchQuery, filterParams)
                    }
                }
            })
        }
    }

    private fun setupToolbar() {
                binding.toolbar.apply {
                    setNavigationIcon(R.drawable.ic_arrow_back)
                    setSupportActionBar(this)
                    supportActionBar?.setDisplayHomeAsUpEnabled(true)
                    supportActionBar?.title = getString(R.string.create_coupon_code)
                }
            }

    private fun setupFilterButton() {
        // The sheet gets the current filterItems on every open, so it shows the earlier
        // selections. It is created later in setupFilters, but it is only dereferenced on click.
        binding.btnFilter.setOnClickListener {
            filtersBottomSheet?.setFilters(filterItems)
            filtersBottomSheet?.show(supportFragmentManager, "GENERIC_FILTER_BOTTOM_SHEET")
        }
    }

    private fun setupSearch() {
        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                searchSubject?.onNext(s.toString().trim())
            }
        })

        searchSubject = PublishSubject.create()
        // Text reaches subscribe only after 750 ms without a change, so typing "ram" quickly gives
        // one fetch. Each emitted query becomes searchQuery, is logged as a SEARCH event and
        // reloads from the first page.
        searchDisposable = searchSubject!!
            .debounce(750, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    searchQuery = it
                    sendEvent("SEARCH", it)
                    presenter.fetchStudents(true, searchQuery, filterParams)
                },
                { it.printStackTrace() }
            )
    }

    /**
     * Creates the sheet and requests filter definitions. Applying filters replaces filterItems,
     * rebuilds filterParams, logs a FILTER event and reloads from the first page.
     */
    private fun setupFilters() {
        filtersBottomSheet = GenericFiltersBottomSheet()
        presenter.fetchFilters()

        filtersBottomSheet?.setFilterListener(object : GenericFiltersBottomSheet.FilterSelectionListener {
            override fun onFiltersApplied(filters: ArrayList<FilterItem>) {
                filterItems.clear()
                filterItems.addAll(filters)
                updateFilterParams(filterItems)
                sendFilterEvent(filterParams)
                presenter.fetchStudents(true, searchQuery, filterParams)
            }
        })
    }

    /**
     * The data field holds the JSON object as a string, not as a nested object. Example: batchId
     * "[4,7]" gives batches ["4","7"], and a missing key gives an empty array.
     */
    private fun sendFilterEvent(filtered: HashMap<String, String>?) {
        if (filtered != null) {
            val batches = parseIdList(filtered["batchId"])
            val courses = parseIdList(filtered["courseId"])
            val appDownloads = parseIdList(filtered["appDownloadId"])

            val event = JsonObject()
            val data = JsonObject().apply {
                addProperty("appDownloads", getAppDownloadsValue(appDownloads))
                add("courses", courses)
                add("batches", batches)
            }

            event.addProperty("event", "FILTER")
            event.addProperty("data", data.toString())
            eventsArray.add(event)
        }
    }

    /**
     * Appends one event/data pair, so eventsArray keeps the order of the user's actions.
     */
    private fun sendEvent(eventName: String, data: String) {
        eventsArray.add(JsonObject().apply {
            addProperty("event", eventName)
            addProperty("data", data)
        })
    }

    /**
     * Called once from onCreate so that the log opens with the default appDownloads value before
     * any filter is applied.
     */
    private fun sendEmptyFilterEvent() {
        val event = JsonObject()
        val data = JsonObject().apply {
            addProperty("appDownloads", getAppDownloadsValue(null))
        }
        event.addProperty("event", "FILTER")
        event.addProperty("data", data.toString())
        eventsArray.add(event)
    }

    // Parses a bracketed, comma-separated id list such as "[1,2]"
    private fun parseIdList(ids: String?): JsonArray {
        // Drops the first and last characters and splits on commas, keeping each piece as a
        // string. Example: "[1,2]" gives ["1","2"]. Null or empty input gives an empty array.
        return JsonArray().apply {
            if (!ids.isNullOrEmpty()) {
                val arr = ids.substring(1, ids.length - 1).split(",").toTypedArray()
                for (id in arr.indices) {
                    add(arr[id])
                }
            }
        }
    }

    // Uses the last selected app-download id; "2" stands for new downloads
    private fun getAppDownloadsValue(appDownloads: JsonArray?) : String {
        // Each element's toString includes JSON quotes, which the substring strips. The loop keeps
        // only the last id, and a null or empty array leaves the default.
        var downloadValue = "APP_DOWNLOADS"
        appDownloads?.forEach { id ->
             val downloadId = id.toString().substring(1, id.toString().length - 1)
             downloadValue = downloadId
        }
        return if(downloadValue == "2") "NEW_APP_DOWNLOADS" else "APP_DOWNLOADS"
    }

    /**
     * Example: totalStudents 120, selectedCount 30 and adapter count 5 give min(120, 35) = 35.
     */
    private fun getSelectAllCount() = min(totalStudents, selectedCount + (adapter?.selectedCount ?: 0))
    /**
     * Example: selectedCount 30 and adapter count 35 give 5. The caller reads this before
     * deselectAll, so the adapter count is still the pre-deselect value.
     */
    private fun getDeselectCount() = abs(selectedCount - (adapter?.selectedCount ?: 0))

    /**
     * Check and uncheck events carry the student id as their data.
     */
    override fun onStudentChecked(id: String) = sendEvent("CHECK", id)

    override fun onStudentUnchecked(id: String) = sendEvent("UNCHECK", id)

    override fun onCountChanged(count: Int) {}

    /**
     * The dialog cannot be cancelled, so the user must choose. Select keeps the screen open; skip
     * submits with isSkip true, which clears appliedFiltersUsers.
     */
    private fun showSkipDialog() {
        AlertDialog.Builder(this).apply {
            setMessage(getString(R.string.coupon_skip_students))
            setCancelable(false)
            setPositiveButton(getString(R.string.select_student_caps)
            ) { dialog, _ ->
                dialog?.dismiss()
            }
            setNegativeButton(getString(R.string.skip_anyway)
            ) { dialog, _ ->
                presenter.submitCoupon(prepareCouponModel(true), isEditCoupon)
                dialog?.dismiss()
            }
        }.create().apply {
            if (!isShowing) show()
        }
    }

    /**
     * Builds a new sheet on each call from the adapter's current student. The non-null assertions
     * require coupon_about_student to contain all four ids.
     */
    private fun showAboutStudents() {
        aboutSheet = BottomSheetDialog(this@CouponStudentSelection)
        val view = layoutInflater.inflate(R.layout.coupon_about_student, null)
        aboutSheet?.setContentView(view)

        val cancel: Button = view.findViewById(R.id.cancel)!!
        val studName: TextView = view.findViewById(R.id.studentName)!!
        val courses: TextView = view.findViewById(R.id.courses)!!
        val batches: TextView = view.findViewById(R.id.batches)!!

        studName.text = adapter?.studentName
        courses.text = joinNames(adapter?.courses)
        batches.text = joinNames(adapter?.batches)

        cancel.setOnClickListener {
            aboutSheet?.dismiss()
        }

        aboutSheet?.show()
    }

    /**
     * Home acts as back, and option_1 is the Skip item titled in onCreateOptionsMenu.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.option_1 -> {
                showSkipDialog()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Must run before any presenter call; onCreate calls it ahead of loadStudents.
     */
    private fun setupDependencies() {
        activityComponent.inject(this)
        presenter.attachView(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCouponStudentSelectionBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupDependencies()
        setupToolbar()
        loadStudents()
        sendEmptyFilterEvent()
        setupFilterButton()
        setupSearch()
        setupFilters()

        // Mode checks run in order and each later one overrides the title: course edit overrides
        // edit, and read-only overrides both.
        couponCreateModel = gson.fromJson(intent.getStringExtra("PARAM_COUPON_BUNDLE"), CouponCreateModel::class.java)
        isEditCoupon = intent.getBooleanExtra("PARAM_EDIT_COUPON", false)
        isFromCouponDetails = intent.getBooleanExtra("COUPON_DETAILS_SCREEN", false)

        if (isEditCoupon) {
            supportActionBar?.title = getString(R.string.edit_coupon_code)
        }

        isCourseEdit = intent.getBooleanExtra("PARAM_COUPON_COURSE_EDIT", false)
        if (isCourseEdit) {
            supportActionBar?.title = getString(R.string.edit_student_list)
            binding.tvHeading.text = getString(R.string.select_student)
            couponCode = intent.getStringExtra("PARAM_COUPON_CODE")
        }

        // Read-only mode hides the selection, header and footer views and turns off selection in
        // the adapter.
        if (isFromCouponDetails) {
            binding.headerLayout.visibility = View.GONE
            binding.tvStudentList.visibility = View.VISIBLE
            binding.tvStudentList.text = getString(R.string.student_list)
            binding.selectionLayout.visibility = View.GONE
            binding.footerLayout.visibility = View.GONE
            isSelectionEnabled = false
            supportActionBar?.title = getString(R.string.eligible_students)
        }

        setupRecyclerView()
        // The toggle chooses its branch from the label text, which every reset fetch sets back to
        // select-all. For select-all the count is computed after selectAll; for deselect it is
        // computed before deselectAll.
        binding.tvSelectAll.setOnClickListener {

            if (binding.tvSelectAll.text.toString().contentEquals(getString(R.string.select_all))) {
                sendEvent("SELECT_ALL", "true")
                binding.tvSelectAll.text = getString(R.string.deselect_all)
                adapter?.selectAll()
                adapter?.updateSelectedCount(getSelectAllCount())
            } else {
                sendEvent("DESELECT_ALL", "true")
                binding.tvSelectAll.text = getString(R.string.select_all)
                adapter?.updateSelectedCount(getDeselectCount())
                adapter?.deselectAll()
            }
        }

        // Course edit sends only the event log with the coupon code, and the result arrives in
        // onStudentsUpdated; if couponCode is null nothing is sent. Other modes submit the full
        // model, and the result arrives in onCouponCreated.
        binding.btnSubmit.setOnClickListener {
            if (isCourseEdit) {
                couponCode?.let {
                    sendEvent("SUBMIT", "true")
                    presenter.updateCouponStudents(eventsArray, it)
                }
            } else {
                presenter.submitCoupon(prepareCouponModel(false), isEditCoupon)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_single_option, menu)
        menu.findItem(R.id.option_1)?.title = getString(R.string.skip)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Skip is hidden in course-edit and read-only modes.
        menu?.findItem(R.id.option_1)?.isVisible = !isCourseEdit && !isFromCouponDetails
        return true
    }

    override fun onDestroy() {
        searchDisposable?.let { if (!it.isDisposed) it.dispose() }
        super.onDestroy()
    }

    /**
     * Example: ["A","B","C"] gives "A, B, C"; null or empty gives "".
     */
    private fun joinNames(list: ArrayList<String>?): String {
        return when {
            list.isNullOrEmpty() -> ""
            list.size == 1 -> list[0]
            else -> {
                var result = ""
                for (i in 0..list.size - 2) {
                    result += "${list[i]}, "
                }
                result += list.last()
                result
            }
        }
    }

    private fun loadStudents() = presenter.fetchStudents(true, searchQuery, filterParams)

    /**
     * Changes the shared couponCreateModel in place. A normal submit appends SUBMIT and attaches
     * the whole log, so each repeated submit adds another SUBMIT event.
     */
    private fun prepareCouponModel(isSkip: Boolean): CouponCreateModel? {
        if (isSkip) {
            couponCreateModel?.appliedFiltersUsers = null
        } else {
             sendEvent("SUBMIT", "true")
             couponCreateModel?.appliedFiltersUsers = eventsArray
        }
        return couponCreateModel
    }

    /**
     * Reads filterItems, which the caller has just filled from list. Multi-select keys become a
     * string without spaces, such as "[a,b]"; going through a HashSet drops duplicates and does
     * not keep order. A range becomes "[10,50]" unless max is 0 or equals the full range, in which
     * case the key is removed. An item with nothing selected is also removed, so cleared filters
     * do not carry over to the next fetch.
     */
    private fun updateFilterParams(list: ArrayList<FilterItem>) =
        filterItems.forEach { item ->

            if (!item.selectedItems.isEmpty()) {
                val selectedKeys = HashSet(item.selectedItems.keys)
                filterParams[item.key] = selectedKeys.toString().replace(" ", "")
            } else if (item.type.equals("range", true)) {
                if (item.selectedMax == 0 || (item.selectedMin == item.minValue && item.selectedMax == item.maxValue)) {
                    filterParams.remove(item.key)
                } else {
                    val rangeValue = "[${item.selectedMin},${item.selectedMax}]"
                    filterParams[item.key] = rangeValue
                }
            } else {
                filterParams.remove(item.key)
            }
        }
}

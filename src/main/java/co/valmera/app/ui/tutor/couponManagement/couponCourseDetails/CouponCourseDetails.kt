/*
 * Lets a tutor pick which courses a coupon applies to while creating or editing it, and can also
 * list a coupon's eligible courses read-only. The intent's coupon type string picks the screen
 * mode, which sets the footer label, whether select-all is offered and what Next does. Courses
 * come from the presenter in pages, and are refetched whenever the search text settles or filters
 * are applied. Each selection, search, filter and submit is appended as an event/data object to
 * requestParams. On submit that log is attached to the coupon model, which is then saved, sent to
 * the student selection screen, or submitted as a course-list update.
 */
package co.valmera.app.ui.tutor.couponManagement.couponCourseDetails

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.disposables.Disposable
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.coupon.CouponCreateModel
import co.valmera.app.data.model.videostore.course.CourseBaseModel
import co.valmera.app.data.model.videostore.course.CourseListModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel
import co.valmera.app.ui.tutor.couponManagement.couponStudentSelection.CouponStudentSelection
import co.valmera.app.ui.tutor.couponManagement.coupondetails.CouponDetails
import events.CouponRefreshEvent
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import analytics.Analytics
import couponcourse.CouponCoursePresenter
import couponcourse.CouponCourseView
import genericfilters.FilterItem
import genericfilters.GenericFiltersBottomSheet
import genericfilters.GenericFiltersModel
import databinding.ActivityCouponCourseDetailsBinding
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import androidx.core.content.ContextCompat
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class CouponCourseDetails : BaseActivity(), CouponCourseAdapter.CourseCallback, CouponCourseView {


    /**
     * Inflated in onCreate before anything else touches the views, so every other method assumes
     * it is initialised.
     */
    private lateinit var binding: ActivityCouponCourseDetailsBinding

    /**
     * Injected in injectDependencies; it must be attached before setupCourseList and
     * setupFilterSheet start their fetches.
     */
    @Inject
    lateinit var presenter: CouponCoursePresenter<CouponCourseView>
    private var courseAdapter: CouponCourseAdapter? = null
    /**
     * Created in setupSearch after the text watcher is registered, so calls through searchSubject
     * use a safe call.
     */
    private var searchSubject: PublishSubject<String>? = null
    var searchQuery: String? = null
    private var searchDisposable: Disposable? = null
    private var filterBottomSheet: GenericFiltersBottomSheet? = null

    /**
     * Set by setupScreenMode and read by setupCourseList, so the mode must be chosen before the
     * adapter is built.
     */
    private var isSelectAllEnabled = false
    private var isEditingCoupon = false
    private var isEditingCourseList = false
    private var minimumCartValue: Float? = null
    private var couponCode: String? = null
    private var skipMenuItem: MenuItem? = null
    /**
     * Passed to every course fetch. The tab entries are only put after setupCourseList has already
     * issued its first fetch.
     */
    private var filterParams = HashMap<String, String>()
    private val gson = Gson()
    private var selectedCouponModel: CouponCreateModel? = null
    private var couponCreateModel: CouponCreateModel? = null
    private var tabCategoryName: String? = null

    private var tabCategoryId: Int? = -1
    private var tabQueryParam = ""
    /**
     * Map of filter key to a bracketed value such as "[49,2000000]", sent with every fetch. It is
     * rebuilt by updateFilterState and seeded from the minimum cart value.
     */
    private var priceRangeFilters = HashMap<String, String>()
    private var filters = ArrayList<FilterItem>()

    /**
     * Ordered log of user actions, each an object with "event" and "data" properties. Entries are
     * only ever appended, and buildCouponModel hands the whole array to the coupon model.
     */
    private var requestParams = JsonArray()
    private var couponType=""
    private var minCartValueText="0"
    /**
     * Upper price bound used when setupScreenMode builds the price range. onFiltersLoaded may
     * replace it with the bound read from the server's price filter.
     */
    private var maxPriceText="2000000"

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCouponCourseDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        injectDependencies()
        setupToolbar()


        // The coupon built on earlier screens arrives as JSON. If the extra is absent the model
        // stays null, and the price seeding below is skipped.
        couponCreateModel = gson.fromJson(intent.getStringExtra("PARAM_COUPON_BUNDLE"), CouponCreateModel::class.java)
        couponType=intent.getStringExtra("PARAM_COUPON_TYPE").orEmpty()
        //get minimum cart amount as string and use it in "priceRange": "[50,2000000]" format in filter data
        couponCreateModel?.let{
            // The float is truncated, not rounded. For example, 49.9 becomes "49", giving
            // priceRange "[49,2000000]", and a FILTER event with the same range is logged.
            minCartValueText=it.minimumCartValueAllowed.toInt().toString()
            priceRangeFilters["priceRange"] = "["+minCartValueText+","+"2000000"+ "]"
            requestPriceFilter(minCartValueText)
        }


        isEditingCoupon = intent.getBooleanExtra("PARAM_EDIT_COUPON", false)
        if(isEditingCoupon)
            supportActionBar?.setTitle(getString(R.string.edit_coupon_code))
        isEditingCourseList = intent.getBooleanExtra("PARAM_COUPON_COURSE_EDIT", false)
        if(isEditingCourseList) {
            supportActionBar?.setTitle(getString(R.string.edit_course_list))
            minimumCartValue = intent.getFloatExtra("PARAM_MINIMUM_CART_VALUE", 0f)
            couponCode = intent.getStringExtra("PARAM_COUPON_CODE")
        }

        // Must run after the intent extras above are read, and before setupCourseList so the
        // adapter gets the mode's select-all setting and price range.
        setupScreenMode(couponType)
        setupCourseList()
        setupFilterClick()
        setupSearch()
        setupFilterSheet()
        filterParams["tabCategoryId"] = "1"
        filterParams["filterId"] = ""
        binding.btnNext.setOnClickListener { onSubmitClick(it) }
    }

    private fun injectDependencies() {
        activityComponent.inject(this)
        presenter.attachView(this)
    }

    private fun setupToolbar(){
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(getString(R.string.create_coupon_code))
    }

    private fun setupScreenMode(screenType: String){
        // Modes are matched with startsWith here, while onSubmitClick and onPrepareOptionsMenu
        // compare couponType exactly.
        if(screenType.startsWith("COUPON_DETAILS_SCREEN")){
            binding.layoutFooter.visibility = View.GONE
            binding.llSelectAll.visibility = View.GONE
            binding.layoutHeader.visibility = View.GONE

            isSelectAllEnabled = false
            supportActionBar?.setTitle(getString(R.string.eligible_courses))

            // In this read-only mode the minimum comes as a string extra, not from the coupon
            // model. The range is rebuilt with maxPriceText and logged again, so requestParams can
            // hold two FILTER events from onCreate.
            minCartValueText = intent.getStringExtra("PARAM_MINIMUM_CART_VALUE")?: "0"
            priceRangeFilters.clear()
            priceRangeFilters["priceRange"] = "["+minCartValueText+","+maxPriceText+ "]"
            requestPriceFilter(minCartValueText)

        } else if(screenType.startsWith("PUBLIC_STUDENT_ALL_COURSES")) {
            //Public coupon for all students and all courses
            binding.btnNext.text = getString(R.string.finish)
            binding.llSelectAll.visibility = View.GONE
            isSelectAllEnabled = false
        } else if(screenType.startsWith("SPECIFIC_COURSE_EDIT")) {
            binding.btnNext.text = getString(R.string.finish)
            binding.tvCoursesTitle.text = getString(R.string.all_courses)
            binding.tvCoursesSubtitle.visibility = View.GONE
            minCartValueText = intent.getStringExtra("PARAM_MINIMUM_CART_VALUE")?: "0"
            // Only the select-all modes register a tvSelectAll handler. The three handlers do the
            // same work and differ only in which mode registers them.
            binding.tvSelectAll.setOnClickListener { onSelectAllCoursesClick(it) }
            isSelectAllEnabled = true

            priceRangeFilters.clear()
            priceRangeFilters["priceRange"] = "["+minCartValueText+","+maxPriceText+ "]"
            requestPriceFilter(minCartValueText)

        } else if(screenType.startsWith("PRIVATE_STUDENT_ALL_COURSES")) {
            binding.btnNext.text = getString(R.string.label_next)
            binding.llSelectAll.visibility = View.GONE
            isSelectAllEnabled = false
        } else if(screenType.startsWith("PUBLIC_STUDENT_SPECIFIC_COURSES")) {
            binding.btnNext.text = getString(R.string.finish)
            binding.tvCoursesTitle.text = getString(R.string.all_courses)
            binding.tvCoursesSubtitle.visibility = View.GONE
            binding.tvSelectAll.setOnClickListener { onSelectAllPublicClick(it) }
            isSelectAllEnabled = true
        } else if(screenType.startsWith("PRIVATE_STUDENT_SPECIFIC_COURSES")) {
            binding.btnNext.text = getString(R.string.label_next)
            binding.tvCoursesTitle.text = getString(R.string.all_courses)
            binding.tvCoursesSubtitle.visibility = View.GONE
            binding.tvSelectAll.setOnClickListener { onSelectAllPrivateClick(it) }
            isSelectAllEnabled = true
        }
    }

    private fun setupCourseList() {
        val couponCourseAdapter = CouponCourseAdapter(this, ArrayList(), this)
        courseAdapter = couponCourseAdapter
        couponCourseAdapter.setSelectAllEnabled(isSelectAllEnabled)

        // When editing an existing course list, the minimum comes from the float extra. Otherwise
        // it comes from the coupon model, which may hand the adapter null.
        if(isEditingCourseList){
            minimumCartValue?.let {couponCourseAdapter.setMinimumCartValue(it) }
        } else {
            couponCourseAdapter.setMinimumCartValue(couponCreateModel?.minimumCartValueAllowed)
        }

        //Fetch courses
        presenter.fetchCourses(false, searchQuery, filterParams, priceRangeFilters, null)

        val recyclerview = binding.rvCourses
        val linearLayoutManager = LinearLayoutManager(recyclerview.context, LinearLayoutManager.VERTICAL, false)
        recyclerview.layoutManager = linearLayoutManager
        recyclerview.adapter = couponCourseAdapter
        // Pages forward when the last visible row is the adapter's last item. For example, with 20
        // items and last visible index 19, 19+1 equals 20, so the next page is requested with
        // isRefresh false. This only happens while the presenter reports it is not loading and has
        // more pages.
        recyclerview.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val view = (recyclerView.layoutManager) as LinearLayoutManager
                val totalItemCount = view.findLastVisibleItemPosition()+1
                if(recyclerView.adapter?.itemCount == totalItemCount && !presenter.isLoading() && presenter.hasMorePages()){
                    presenter.fetchCourses(false, searchQuery, filterParams, priceRangeFilters, null)
                }
            }
        })
    }

    private fun setupFilterClick() {
        binding.llFilter.setOnClickListener { onFilterClick(it) }
    }

    private fun setupFilterSheet() {
        // One sheet instance is reused. Applying filters rebuilds priceRangeFilters, logs them as
        // a FILTER event, then refetches from the first page.
        filterBottomSheet=GenericFiltersBottomSheet()
        filterBottomSheet?.setFilterListener(object : GenericFiltersBottomSheet.FilterSelectionListener {
            override fun onFiltersApplied(selectedFilters: ArrayList<FilterItem>) {
                filters.clear()
                filters.addAll(selectedFilters)
                updateFilterState(filters)
                sendFilterMap(priceRangeFilters)
                presenter.fetchCourses(true, searchQuery, filterParams, priceRangeFilters, null)
            }
        })
        // The loaded filters come back through onFiltersLoaded, which fills the list the sheet is
        // shown with.
        presenter.fetchFilters(1)
    }

    private fun setupSearch() {
        binding.etSearch.addTextChangedListener(object: TextWatcher{
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                // Every keystroke is pushed with surrounding whitespace trimmed. The debounce
                // below only lets a value through once typing pauses for 750 ms.
                searchSubject?.onNext(text.toString().trim())
            }

            override fun afterTextChanged(text: Editable?) {}
        })

        searchSubject = PublishSubject.create()
        searchDisposable = searchSubject
                ?.debounce(750, TimeUnit.MILLISECONDS)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe({ searchQuery ->
                    val map = HashMap<String, String>()
                    map["ACTION"] = "Courses Search"
                    map["searchTerm"] = searchQuery
                    // Stored so that later paging and filter fetches keep the same search term. A
                    // SEARCH event is also logged for each settled term.
                    this.searchQuery=searchQuery
                    sendFilterEvent("SEARCH", searchQuery)
                    if (tabCategoryId != null) {
                        map["tabCategoryId"] = "$tabCategoryId"
                    }
                    if (tabCategoryName != null)
                        map["tabCategoryName"] = tabCategoryName.toString()
                    if (tabQueryParam != null)
                        map["tabQueryParam"] = tabQueryParam.toString()
                    // Passes true so onCoursesFetched replaces the list instead of appending to
                    // it.
                    presenter.fetchCourses(true, searchQuery, filterParams, priceRangeFilters,  null)
                }, {
                    it.printStackTrace()
                })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_single_option, menu)
        // Kept so the single menu entry can be relabelled as Skip. Whether it shows is decided in
        // onPrepareOptionsMenu.
        skipMenuItem = menu.findItem(R.id.option_1)
        skipMenuItem?.title = getString(R.string.skip)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.option_1 -> {
                showSkipDialog(couponType)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * A refresh resets the select-all label and replaces the adapter's list, or shows the empty
     * state when the page is empty. If the course list is null the views are left unchanged. A
     * non-refresh response is appended as the next page.
     */
    override fun onCoursesFetched(isRefresh: Boolean, response: CourseListModel) {
        if (isRefresh){
            binding.tvSelectAll.setText(getString(R.string.select_all))
            response.getCourseList().courses?.let {
                if (it.size > 0) {
                    binding.rvCourses.visibility = View.VISIBLE
                    binding.llNoCourses.visibility = View.GONE
                    courseAdapter?.setCourses(it)
                } else {
                    binding.rvCourses.visibility = View.GONE
                    binding.llNoCourses.visibility = View.VISIBLE
                }
            }
        }
        else {
            courseAdapter?.addCourses(response.getCourseList().courses)
        }
    }

    override fun onCourseClicked(courseBaseModel: CourseBaseModel) {
        Intent(this, OnlineBatchDetailActivity::class.java).also {
            it.putExtra("PARAM_COURSE_NAME", courseBaseModel.name)
            it.putExtra("PARAM_COURSE_ID", courseBaseModel.id)
            startActivity(it)
        }
    }

    /**
     * Each check and uncheck is logged with the course id, so the server receives the order of
     * selection changes rather than a final set.
     */
    override fun onCourseChecked(id: String) {
        sendFilterEvent("CHECK", id)
    }

    override fun onCourseUnchecked(id: String) {
        sendFilterEvent("UNCHECK", id)

    }

    /**
     * A null coupon means the save failed and only an error toast is shown. The analytics event is
     * logged only for new coupons, not edits. Listeners are told through the notification bus to
     * refresh, then the coupon's details open using the code from the coupon model.
     */
    override fun onCouponSaved(coupon: CouponBaseModel?) {
       coupon?.let {
           val coupons = HashMap<String, Any>()
           coupons["coupon_code"] = couponCreateModel?.code.toString()
           coupons["screen_name"] = "course"
           if (presenter.isUserAvailable()) {
               coupons["tutor_id"] = presenter.getLoggedInUser().tutorId
           }
           if (isEditingCoupon) {
               showToast(getString(R.string.coupon_updated_successfully))
           } else {
               Analytics.logEvent("coupon_created", coupons, this@CouponCourseDetails)
               showToast(getString(R.string.coupon_created_successfully))
           }
           (applicationContext as ValmeraApplication).getNotificationBus().send(CouponRefreshEvent())
           Intent(this, CouponDetails::class.java).apply {
               putExtra("PARAM_COUPON_CODE", couponCreateModel?.code.toString())
               putExtra("PARAM_IS_EDITABLE", true)
           }.also {
               startActivity(it)

           }
       }?: showToast(getString(R.string.something_went_wrong))
    }

    /**
     * Reached after a course-list submit. The details screen is opened with the coupon code taken
     * from the intent, not from a coupon model.
     */
    override fun onCouponUpdated(coupon: CouponBaseModel?) {
        coupon?.let {
            showToast(getString(R.string.coupon_course_updated))
            Intent(this, CouponDetails::class.java).apply {
                putExtra("PARAM_COUPON_CODE", couponCode)
                putExtra("PARAM_IS_EDITABLE", true)
            }.also {
                startActivity(it)

            }
        } ?: showToast(R.string.something_went_wrong)
    }

    override fun onDestroy() {
        // Stops the debounced search stream so it no longer calls back into this activity after it
        // is destroyed.
        searchDisposable?.apply {
            if (!isDisposed)
                dispose()
        }
        super.onDestroy()
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val skipItem = menu?.findItem(R.id.option_1)
        // Skip is offered only in the two specific-course modes, where leaving the course list
        // empty is a choice the user can make.
        if(couponType == "PRIVATE_STUDENT_SPECIFIC_COURSES" || couponType == "PUBLIC_STUDENT_SPECIFIC_COURSES") {
            skipItem?.isVisible = true
        } else {
            skipItem?.isVisible = false
        }
        return true
    }

    /**
     * Rebuilds priceRangeFilters from the sheet's state and tints the filter icon if anything is
     * applied. A range filter counts only if its max is nonzero and it differs from the full
     * range. For example, min 0 and max 500 on a 0–1000 range gives "[0,500]". A multi-select
     * filter stores its selected keys, so keys a and b become "[a,b]" once spaces are removed.
     * Filters with no selection are removed from the map.
     */
    private fun updateFilterState(filters: ArrayList<FilterItem>) {
        var isAnyFilterApplied = false;
        for (f: FilterItem in filters) {
            if (f.selectedItems.isEmpty()) {
                if ("range".equals(f.type, ignoreCase = true) && f.selectedMax!=0 && !(f.selectedMin==f.minValue&&f.selectedMax==f.maxValue)) {
                    isAnyFilterApplied=true
                    priceRangeFilters[f.key] = "[" + f.selectedMin + "," + f.selectedMax + "]"
                    continue
                }
                priceRangeFilters.remove(f.key)
                continue
            }
            isAnyFilterApplied=true
            // The order of a HashSet is not defined, so the order of the keys in the string is not
            // fixed.
            val selectedItems = HashSet(f.selectedItems.keys)
            priceRangeFilters.put(f.key, selectedItems.toString().replace(" ",""))
        }
        if (isAnyFilterApplied) {
            binding.ivFilter.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary))
            binding.viewFilterIndicator.visibility=View.VISIBLE
        } else{
            binding.ivFilter.setColorFilter(ContextCompat.getColor(this, R.color.colorSecondaryText))
            binding.viewFilterIndicator.visibility=View.INVISIBLE
        }
    }

    /**
     * Replaces the cached filter list with the server's list. When that list is null, the cache is
     * left empty.
     */
    override fun onFiltersLoaded(filterRes: GenericFiltersModel) {
        filters.clear()
        filterRes.data?.filters?.let{
            if(it.size>0){
                filters.addAll(it)
            }
            // An empty values list makes last() throw, and any such failure restores the default
            // bound.
            try {
                // the upper price bound is the last part of the last value of the first price range filter
                it.find { filter -> "PRICE RANGE".equals(filter.name, true) }?.values?.let { values ->
                    val max=values.last().name.split(",")
                    // For a last value named "10000,50000", the bound becomes "50000".
                    maxPriceText=max.last()
                }
            }catch(ex:Exception){
                maxPriceText="2000000"
            }

        }
    }


    fun onSelectAllCoursesClick(view: View) {
        // Whether to select or deselect is decided by comparing the label text, so the label is
        // the only record of the toggle state. onCoursesFetched resets it on every refresh.
        if (binding.tvSelectAll.text.toString().contentEquals(getString(R.string.select_all))) {
            sendFilterEvent("SELECT_ALL", "true")
            courseAdapter?.selectAll()
            binding.tvSelectAll.text = getString(R.string.deselect_all)
        } else {
            sendFilterEvent("DESELECT_ALL", "true")
            // deselectAll is followed by an explicit notifyAdapter, while selectAll is not.
            courseAdapter?.deselectAll(0)
            courseAdapter?.notifyAdapter()
            binding.tvSelectAll.text = getString(R.string.select_all)
        }
    }

    fun onSelectAllPublicClick(view: View) {
        if (binding.tvSelectAll.text.toString().contentEquals(getString(R.string.select_all))) {
            sendFilterEvent("SELECT_ALL", "true")
            courseAdapter?.selectAll()
            binding.tvSelectAll.text = getString(R.string.deselect_all)
        } else {
            sendFilterEvent("DESELECT_ALL", "true")
            courseAdapter?.deselectAll(0)
            courseAdapter?.notifyAdapter()
            binding.tvSelectAll.text = getString(R.string.select_all)
        }
    }

    fun onSelectAllPrivateClick(view: View) {
        if (binding.tvSelectAll.text.toString().contentEquals(getString(R.string.select_all))) {
            sendFilterEvent("SELECT_ALL", "true")
            courseAdapter?.selectAll()
            binding.tvSelectAll.text = getString(R.string.deselect_all)
        } else {
            sendFilterEvent("DESELECT_ALL", "true")
            courseAdapter?.deselectAll(0)
            courseAdapter?.notifyAdapter()
            binding.tvSelectAll.text = getString(R.string.select_all)
        }
    }

    /**
     * Public modes save directly. Private modes carry the coupon, with its action log, to student
     * selection as JSON. Course-list editing submits the log against the intent's coupon code, and
     * does nothing if that code is absent. Any other type, including the eligible-courses view,
     * has no branch.
     */
    fun onSubmitClick(view: View) {
        when(couponType){
            "PUBLIC_STUDENT_ALL_COURSES" ->{
                presenter.saveCoupon(buildCouponModel(), isEditingCoupon)
            }
            "PUBLIC_STUDENT_SPECIFIC_COURSES" -> {
                presenter.saveCoupon(buildCouponModel(), isEditingCoupon)
            }
            "PRIVATE_STUDENT_ALL_COURSES" -> {
                selectedCouponModel=buildCouponModel()
                Intent(this, CouponStudentSelection::class.java).apply {
                    putExtra("PARAM_COUPON_BUNDLE", gson.toJson(selectedCouponModel))
                    putExtra("PARAM_EDIT_COUPON", isEditingCoupon)
                }.also {
                    startActivity(it)
                }
            }
            "PRIVATE_STUDENT_SPECIFIC_COURSES" -> {
                selectedCouponModel=buildCouponModel()
                Intent(this, CouponStudentSelection::class.java).apply {
                    putExtra("PARAM_COUPON_BUNDLE", gson.toJson(selectedCouponModel))
                    putExtra("PARAM_EDIT_COUPON", isEditingCoupon)
                }.also {
                    startActivity(it)
                }
            }
            "SPECIFIC_COURSE_EDIT" -> {
                couponCode?.apply {
                    sendFilterEvent("SUBMIT", "true")
                    presenter.submitCourses(requestParams, this)
                }
            }
        }

    }

    /**
     * Mutates the shared couponCreateModel and returns that same object. Passing true is the skip
     * path and clears the applied course list. Passing false first appends a SUBMIT event and then
     * attaches the whole requestParams log.
     */
    private fun buildCouponModel(clearUpdatedCourseList: Boolean = false): CouponCreateModel? {
            if(clearUpdatedCourseList) {
                couponCreateModel?.setAppliedFiltersCourses(null)
            } else {
                sendFilterEvent("SUBMIT", "true")
                couponCreateModel?.setAppliedFiltersCourses(requestParams)
            }

        return couponCreateModel
    }

    /**
     * The dialog is not cancelable, so the user must pick either assigning courses or skipping.
     */
    private fun showSkipDialog(couponType: String) {
        val builder= AlertDialog.Builder(this)
            .setMessage(getString(R.string.coupon_skip_courses))
            .setCancelable(false)
            .setPositiveButton(getString(R.string.assign_courses)) { dialogInterface, _ -> dismissDialog(dialogInterface) }
            .setNegativeButton(getString(R.string.skip_anyway)) { dialogInterface, _ -> onSkipAnywayClick(couponType, dialogInterface) }
        val dialog = builder.create()
        if (!dialog.isShowing) {
            dialog.show()
        }
    }

    /**
     * Skipping in the private specific-course mode still goes on to student selection, with the
     * course list cleared. Any other mode saves the coupon at once, also with the list cleared.
     */
    private fun onSkipAnywayClick(couponType: String, dialog: DialogInterface?) {
        if("PRIVATE_STUDENT_SPECIFIC_COURSES".contentEquals(couponType)){
            selectedCouponModel=buildCouponModel(true)
            Intent(this, CouponStudentSelection::class.java).apply {
                putExtra("PARAM_COUPON_BUNDLE", gson.toJson(selectedCouponModel))
                putExtra("PARAM_EDIT_COUPON", isEditingCoupon)
            }.also {
                startActivity(it)
            }
        } else {
            presenter.saveCoupon(buildCouponModel(true), isEditingCoupon)
        }
        dialog?.dismiss()
    }

    private fun dismissDialog(dialog:DialogInterface?) {
        dialog?.dismiss()
    }

    private fun onFilterClick(view: View) {
        // The sheet is handed the current filter list each time it opens, so it reflects the
        // latest loaded or applied state.
        filterBottomSheet?.setFilters(filters)
        filterBottomSheet?.show(supportFragmentManager, "GENERIC_FILTER_BOTTOM_SHEET")
    }

    private fun sendFilterEvent(action:String, value:String) {
        val jsonObject=JsonObject()
        jsonObject.addProperty("event",action)
        jsonObject.addProperty("data",value)
        requestParams.add(jsonObject)
    }

    /**
     * Each value has its first and last characters dropped. For example, "[49,2000000]" is sent as
     * "49,2000000", and "[a,b]" as "a,b". The data property is the filters object serialised to a
     * string, not a nested object.
     */
    private fun sendFilterMap(filterParams: HashMap<String, String>?) {
        val jsonObject=JsonObject()
        jsonObject.addProperty("event","FILTER")
        val filtersObject=JsonObject()
        filtersObject.addProperty("tabCategoryId","1")

        // values are stored as "[...]"; the surrounding brackets are dropped
        filterParams?.forEach { (key, value) ->
            val valueWithoutQuotes = value.substring(1, value.length - 1)
            filtersObject.addProperty(key, valueWithoutQuotes)
        }
        jsonObject.addProperty("data",filtersObject.toString())
        requestParams.add(jsonObject)
    }

    /**
     * Always uses a fixed upper bound, not maxPriceText. A minimum of "49" logs data
     * {"tabCategoryId":"1","priceRange":"[49,2000000]"}.
     */
    private fun requestPriceFilter(minText:String) {
        val jsonObject=JsonObject()
        jsonObject.addProperty("event","FILTER")
        val filtersObject=JsonObject()
        filtersObject.addProperty("tabCategoryId","1")
        filtersObject.addProperty("priceRange", "["+minText+","+"2000000"+"]")
        jsonObject.addProperty("data",filtersObject.toString())
        requestParams.add(jsonObject)
    }

}

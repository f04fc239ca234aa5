/*
 * Shows a single course picked for purchase, with recommended bundle courses and coupons, and
 * drives it into a payment and order flow. onCreate reads the intent extras, including the
 * overview model sent as JSON, then injects and attaches the presenter, builds the views and asks
 * the presenter for states, prices and coupons. The presenter answers through the view callbacks,
 * which update shared fields such as selectedState, couponAmount and orderId. The next button and
 * the state sheet's confirm button send the chosen course ids back to the presenter. A price
 * update or a new order opens the payment screen, unless no state is known, in which case the
 * state sheet opens. The payment result goes to presenter.createOrder, and closeWithResult ends
 * the screen with RESULT_OK.
 */
package co.valmera.app.ui.common.recommendcourse

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.bundlerecommendation.BaseBundleModel
import co.valmera.app.data.model.videostore.overview.CourseCouponsModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import databinding.ActivityRecommendBundleCourseBinding
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.ui.common.videostore.batchdetail.overview.StateAdapter
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import utils.CurrencyFormatter
import utils.ImageLoader
import recommendbundle.RecommendBundleCoursePresenter
import recommendbundle.RecommendBundleCourseView
import adapters.CouponAdapter
import adapters.RecommendBundleAdapter
import java.util.HashSet
import javax.inject.Inject

class RecommendBundleCourseActivity : BaseActivity(), RecommendBundleCourseView, RecommendBundleAdapter.Listener {

    companion object

    @Inject
    lateinit var presenter: RecommendBundleCoursePresenter<RecommendBundleCourseView>

    private var courseId: Int? = null
    private var orderId: String? = null
    private var courseOverview: GetOverviewModel.OverViewCourseModel? = null
    private var selectedState: GetOverviewModel.States? = null
    private var stateBottomSheet: BottomSheetDialog? = null
    private var setAsDefault: Boolean = false
    private var courseDetails: GetOverviewModel.OverviewCourseDetailModel? = null
    private var bundleAdapter: RecommendBundleAdapter? = null
    private var couponApplied: Int = 0
    private var couponAdapter: CouponAdapter? = null
    private var couponAmount: Long? = null
    private var couponCode: String? = null
    private var redemptionId: String? = null
    private lateinit var binding: ActivityRecommendBundleCourseBinding

    // State name passed in with the intent
    private var stateName: String = ""

    /**
     * Does nothing if showStatePicker found no states and never built the sheet.
     */
    private fun showStateSheet() {
        stateBottomSheet?.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRecommendBundleCourseBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Extras must be read first, because the views and the adapter built next read
        // courseOverview and courseDetails.
        readIntentExtras()
        // The presenter is lateinit and filled by injection, so this must come before any
        // presenter call below.
        injectDependencies()
        setupRecyclerViews()
        presenter.fetchStates()
        showStatePicker()
        setupClickListeners()
        // courseId is 0 when the extra is missing, so the presenter receives the string "0".
        presenter.fetchPriceDetails(courseId.toString())
        presenter.fetchCourseCoupons(courseId.toString(), null)
    }

    private fun readIntentExtras() {
        // A missing extra gives 0, not null.
        courseId = intent.getIntExtra("COURSE_ID", 0)
        orderId = intent.getStringExtra("ORDER_ID")
        couponApplied = intent.getIntExtra("PARAM_IS_COUPON_APPLIED", 0)
        redemptionId = intent.getStringExtra("PARAM_REDEMPTION_ID")
        couponCode = intent.getStringExtra("PARAM_COUPON_CODE")
        stateName = intent.getStringExtra("PARAM_STATE") ?: ""
        // With no JSON extra, Gson returns null, so courseOverview and courseDetails stay null and
        // every later read goes through safe calls.
        courseOverview = Gson().fromJson(
            intent.getStringExtra("COURSE_OVERVIEW_MODEL"),
            OverviewModelTypeToken().type
        )
        courseDetails = courseOverview?.details
    }

    private fun injectDependencies() {
        activityComponent.inject(this)
        // Attaching lets the presenter deliver the view callbacks below to this activity.
        presenter.attachView(this)
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.purchase_course)
    }

    /**
     * Also sets up the toolbar and fills the selected-course card before the two lists are wired.
     */
    private fun setupRecyclerViews() {
        setupToolbar()
        bindCourseDetails()
        binding.rvRecommended.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // Passing this registers the activity as the listener, so course selections reach
        // onCoursesSelected.
        bundleAdapter = RecommendBundleAdapter(this, courseOverview)
        binding.rvRecommended.adapter = bundleAdapter
        binding.rvCoupons.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        couponAdapter = CouponAdapter()
        binding.rvCoupons.adapter = couponAdapter
    }

    private fun bindCourseDetails() {
        binding.llBatchDetail.tvThumbnail.visibility = View.GONE
        binding.layoutHeader.tvSelectedCoursesHeading.text = getString(R.string.selected_course_caps)
        binding.layoutHeader.tvStartDate.visibility = View.GONE
        binding.llBatchDetail.tvTitleSelected.text = courseDetails?.name
        binding.llBatchDetail.tvDescription.text = courseDetails?.description
        binding.llBatchDetail.labelName.text = courseDetails?.label?.text
        binding.llBatchDetail.tvItemCount.text = CurrencyFormatter.getInstance().format(courseOverview?.priceDetails?.coursePrice.toString())

        // A totalAmount of exactly -1 is treated as free and hides the right-hand price. Any other
        // value, such as 499, is shown as raw text.
        val isFree = courseOverview?.priceDetails?.totalAmount == -1L
        if (isFree) {
            binding.llBatchDetail.priceRight.visibility = View.GONE
        }
        else {
            binding.llBatchDetail.priceRight.text = courseOverview?.priceDetails?.totalAmount.toString()
        }
        // Only a discount of exactly 0f hides the discount view.
        if (courseDetails?.discount == 0f) {
            binding.llBatchDetail.tvDiscount.visibility = View.GONE
        } else {
            binding.llBatchDetail.tvDiscount.text = courseDetails?.discount.toString()
        }
        if(courseDetails?.tag != null) {
            binding.llBatchDetail.textTag.text = courseDetails?.tag?.text
        }
        else {
            // With no tag, tvSubject is made INVISIBLE, which keeps its layout space, unlike the
            // GONE views around it.
            binding.llBatchDetail.tvSubject.visibility = View.INVISIBLE
        }
        binding.llBatchDetail.tvWeeks.visibility = View.GONE
        binding.llBatchDetail.tvNameLecture.visibility = View.GONE
        ImageLoader.load(binding.llBatchDetail.ivBatch, courseDetails?.thumbnail, R.drawable.course_placeholder)
        ImageLoader.load(binding.llBatchDetail.ivCourseIcon, courseDetails?.label?.iconUrl, R.drawable.course_placeholder)
    }

    private fun setupClickListeners() {
        binding.btnNext.setOnClickListener {
            refreshRecommendations()
        }
    }

    private fun showStatePicker() {
        // The sheet is only built when the overview has states. Otherwise stateBottomSheet stays
        // null.
        courseOverview?.states?.let {
            val sheetView = layoutInflater.inflate(R.layout.layout_bottom_sheet_state_picker, null)
            stateBottomSheet = BottomSheetDialog(this)
            val rvState = sheetView.findViewById<RecyclerView>(R.id.rv_country)!!
            val ivClose = sheetView.findViewById<ImageView>(R.id.iv_close)!!
            val btnBottom = sheetView.findViewById<Button>(R.id.btn_bottom)!!
            val cbSetAsDefault = sheetView.findViewById<CheckBox>(R.id.cb_set_def)!!
            // The states list is passed as both list arguments, and the current selectedState is
            // the initial choice. selectedState must already be non-null here, or the !! throws.
            val stateAdapter = StateAdapter(
                it,
                it,
                selectedState!!,
                object : StateAdapter.OnStateSelectedListener {
                    override fun onStateSelected(countryResponse: GetOverviewModel.States) {
                        setSelectedState(countryResponse)
                    }
                })
            // The flag follows the checkbox live, and confirming reads the checkbox again.
            cbSetAsDefault.setOnCheckedChangeListener { _, isChecked -> setAsDefault = isChecked }
            btnBottom.setOnClickListener {
                // Only an exactly empty name shows the toast. A null selectedState compares as not
                // equal to "" and goes on to refresh. The sheet is dismissed either way.
                if (selectedState?.name != "") {
                    setAsDefault = cbSetAsDefault.isChecked
                    refreshRecommendations()
                } else
                    showToast(getString(R.string.select_your_state))
                stateBottomSheet?.dismiss()
            }
            rvState.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            rvState.adapter = stateAdapter
            ivClose.setOnClickListener { stateBottomSheet?.dismiss() }
            stateBottomSheet?.setContentView(sheetView)
        }
    }

    private fun setSelectedState(countryResponse: GetOverviewModel.States) {
        selectedState = countryResponse
    }

    /**
     * Replaces any earlier pick, and may set it to null.
     */
    override fun onStateFetched(states: GetOverviewModel.States?) {
        selectedState = states
    }

    private fun refreshRecommendations() {
        // The set always holds the base course plus whatever the adapter reports as selected.
        // Duplicates merge, so course 12 with selections {12, 30} gives {12, 30}.
        val selected = hashSetOf<Int?>().apply {
            add(courseId)
            bundleAdapter?.getSelectedCourseIds()?.let { ids -> addAll(ids) }
        }

        // Passes the coupon fields as they stand, including couponAmount from the last coupon load
        // and couponApplied from the intent.
        presenter.fetchRecommendations(
            selected,
            orderId,
            redemptionId,
            couponAmount,
            couponCode,
            couponApplied
        )
    }

    override fun onCoursesSelected(selectedCourses: HashSet<Int>) {
        // Reloads coupons for the new selection. onCreate passes null here to load coupons for the
        // base course alone.
        presenter.fetchCourseCoupons(courseId.toString(), selectedCourses)
    }

    override fun onCouponsLoaded(model: CourseCouponsModel?) {
        // Only the first coupon's price details are used; an empty coupon list sets none.
        model?.data?.couponsList?.firstOrNull()?.priceDetails?.let { couponAdapter?.setPriceDetails(it) }
        // The submit button's text labels the next button, and its value becomes couponAmount,
        // which is later sent as the payment amount.
        model?.data?.label?.let {
            it.submitButton?.let { btn ->
                binding.btnNext.text = btn.text
                couponAmount = btn.value
            }
        }
    }

    /**
     * Prices are refreshed in the list before the payment screen is opened.
     */
    override fun onPriceUpdated() {
        bundleAdapter?.refreshPrices()
        startPayment()
    }

    override fun onBundleLoaded(bundleDataModel: BaseBundleModel) {
        updateBundle(bundleDataModel)
    }

    private fun updateBundle(model: BaseBundleModel) {
        bundleAdapter?.bindBundle(model)
    }

    override fun onOrderCreated(orderId: String, response: String) {
        // Stores the new order id so that startPayment and onActivityResult use it.
        this.orderId = orderId
        startPayment()
    }

    override fun closeWithResult() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun startPayment() {
        // The state sheet opens only when the picked state's name is exactly empty and the
        // intent's state is blank. For example, a picked name "" with a state extra of "  " opens
        // the sheet. A null selectedState goes straight to payment.
        if (selectedState?.name == "" && stateName.trim().isBlank()) {
            showStateSheet()
        }
        else {
            // Request code 6009 is matched in onActivityResult. The amount falls back to 0 when no
            // coupon value has been loaded.
            startActivityForResult(Intent(this, CommonOnlinePayActivity::class.java)
                .putExtra("PARAM_AMOUNT", couponAmount ?: 0L)
                .putExtra("PARAM_ID", orderId)
                .putExtra("PARAM_ID_LABEL", "orderId")
                .putExtra("PARAM_IS_COUPON_APPLIED", couponApplied)
                .putExtra("PARAM_COUPON_CODE", couponCode)
                .putExtra("PARAM_REDEMPTION_ID", redemptionId)
                .putExtra("PARAM_COURSE_ID", courseId.toString())
                .putExtra("PARAM_COURSE_NAME", courseOverview?.details?.name)
                .putExtra("PARAM_STATE", selectedState?.name),
            6009)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A null data intent finishes the screen whatever the request code. A missing amount extra
        // reads as 0.
        val amount = data?.getLongExtra("PARAM_AMOUNT", 0L) ?: run { finish(); return }
        // A non-blank state from the intent takes priority over the state picked in the sheet.
        val finalState = if (stateName.isNotBlank()) stateName else selectedState?.name

        // Only an OK result for request 6009 creates the order. orderId and the payment id extra
        // must both be non-null, because of the !! operators.
        if (requestCode == 6009 && resultCode == Activity.RESULT_OK) {
            presenter.createOrder(orderId!!, data.getStringExtra("PARAM_RAZORPAY_ID")!!, amount, finalState, couponApplied, redemptionId, couponCode)
        } else
            finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow behaves the same as the back button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }


}

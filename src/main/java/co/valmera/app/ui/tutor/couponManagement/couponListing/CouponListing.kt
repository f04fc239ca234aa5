/*
 * Shows a tutor's coupon codes in a paged list with debounced search, pull-to-refresh and a bottom
 * sheet of per-coupon actions. The injected presenter is attached before the first fetch. It
 * reports back through onCouponsLoaded and onCouponStatusChanged, while the adapter calls
 * openCouponDetails and showCouponBottomSheet. The searchQuery field is shared by the search
 * listener, the scroll pager, pull-to-refresh and status-change reloads, so those reloads keep the
 * current filter. One bottom sheet is built once and reconfigured for each coupon before it is
 * shown.
 */
package co.valmera.app.ui.tutor.couponManagement.couponListing

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.disposables.Disposable
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.couponManagement.couponCreationDiscountType.CouponCreateDiscountType
import co.valmera.app.ui.tutor.couponManagement.couponHistory.CouponHistory
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponListingBaseModel
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponListingModel
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponStatusResponse
import co.valmera.app.ui.tutor.couponManagement.coupondetails.CouponDetails
import co.valmera.app.ui.tutor.home.HomeActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import analytics.Analytics
import helpers.AppInfo
import couponlisting.CouponListingPresenter
import couponlisting.CouponListingView
import utils.CurrencyFormatter
import utilities.DeeplinkNavigator
import utils.ViewUtils
import databinding.ActivityCouponListingBinding
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import dialogs.ConfirmDialog

class CouponListing : BaseActivity(), CouponListingView, CouponListingAdapter.CouponListingListener {

    @Inject
    lateinit var presenter: CouponListingPresenter<CouponListingView>
    private lateinit var binding: ActivityCouponListingBinding
    /**
     * A single reusable sheet. Its option rows are looked up once in setupBottomSheet and toggled
     * per coupon in updateBottomSheet.
     */
    private var bottomSheetDialog: BottomSheetDialog? = null
    /**
     * Counts refresh loads that returned at least one coupon. While it is 0, an empty refresh
     * always shows the empty state; after that, an empty refresh with a query shows the no-results
     * view instead.
     */
    private var pageCount = 0

    /**
     * Receives each trimmed query change so the debounced subscription can fire one fetch per
     * pause in typing.
     */
    private var searchSubject: PublishSubject<String>? = null
    /**
     * Kept so onDestroy can stop the debounced subscription before the activity goes away.
     */
    private var searchDisposable: Disposable? = null

    private var adapter: CouponListingAdapter? = null
    private var shareLayout: LinearLayout? = null
    private var shareCouponLayout: LinearLayout? = null
    private var editLayout: LinearLayout? = null
    private var makeInactiveLayout: LinearLayout? = null
    private var makeActiveLayout: LinearLayout? = null
    private var historyLayout: LinearLayout? = null
    private var deleteLayout: LinearLayout? = null
    /**
     * Latest trimmed search text. It is null until the user types, and it is passed to refresh,
     * next-page and post-status-change fetches.
     */
    private var searchQuery: String? = null


    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCouponListingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Must run before setupRecyclerView, which calls the presenter to load the first page.
        injectDependencies()
        setupToolbar()
        setupRecyclerView()
        setupBottomSheet()
        setupSearch()

        // The same analytics properties are logged by both the create button and the loader view.
        val eventProps = HashMap<String, String?>().apply {
            this["screen_name"] = "course"
        }
        binding.createCouponButton.setOnClickListener {
            Analytics.logEvent("create_coupon_click", eventProps, this)
            val intent = Intent(this, CouponCreateDiscountType::class.java)
            startActivity(intent)
        }
        // Tapping the loader view opens the same coupon creation flow as the create button.
        binding.loader.setOnClickListener {
            Analytics.logEvent("create_coupon_click", eventProps, this)
            val intent = Intent(this, CouponCreateDiscountType::class.java)
            startActivity(intent)
        }
        // Reloads the first page with the current query, but only when isProgressShowing() returns
        // false.
        binding.swipeRefresh.setOnRefreshListener {
            if (isProgressShowing().not()) {
                binding.swipeRefresh.isRefreshing = true
                presenter.fetchCoupons(true, searchQuery)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Reuses a generic one-item menu and turns its single entry into the help action handled
        // in onOptionsItemSelected.
        menuInflater.inflate(R.menu.menu_single_option, menu)
        val item = menu.findItem(R.id.option_1)
        item.icon = ContextCompat.getDrawable(this, R.drawable.ic_info_help)
        item.title = getString(R.string.help)
        return true
    }

    override fun onDestroy() {
        // Stops the debounced search stream so it can no longer call the presenter once the
        // activity is destroyed.
        searchDisposable?.let { if (!it.isDisposed) it.dispose() }
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        // Reloads the first page without a filter when a new intent arrives, even though the
        // searchQuery field itself is not cleared.
        presenter.fetchCoupons(true, null)
        super.onNewIntent(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The toolbar's up arrow goes through the overridden onBackPressed, so it also
                // returns to HomeActivity.
                onBackPressed()
                return true
            }
            R.id.option_1 -> {
                DeeplinkNavigator.navigate(this, createHelpDeeplink())
                return true
            }

        }
        return super.onOptionsItemSelected(item)
    }


    override fun onStop() {
        super.onStop()
        // Restores the search icon row and collapses the search view, so the screen comes back
        // with search closed.
        binding.searchLayout.visibility = View.VISIBLE
        binding.searchView.onActionViewCollapsed()
    }

    private fun setupBottomSheet() {
        bottomSheetDialog = BottomSheetDialog(this)
        // Inflated once. The rows are kept in fields because their visibility and click listeners
        // change for each coupon.
        val viewBinding = layoutInflater.inflate(R.layout.coupon_bottomsheet_listingscreen, null)
        bottomSheetDialog?.setContentView(viewBinding)
        shareLayout = viewBinding.findViewById(R.id.llshare)
        shareCouponLayout = viewBinding.findViewById(R.id.ll_sharecoupon)
        editLayout = viewBinding.findViewById(R.id.ll_edit_coupon)
        makeInactiveLayout = viewBinding.findViewById(R.id.ll_make_inactive)
        makeActiveLayout = viewBinding.findViewById(R.id.ll_make_active)
        historyLayout = viewBinding.findViewById(R.id.ll_view_edit_history)
        deleteLayout = viewBinding.findViewById(R.id.ll_delete)
        // Cancel only dismisses the sheet and changes no coupon.
        val cancelTV = viewBinding.findViewById<TextView>(R.id.cancel)!!
        cancelTV.setOnClickListener {
            bottomSheetDialog?.dismiss()
        }
    }

    private fun injectDependencies() {
        activityComponent.inject(this)
        // Attaching the view lets the presenter call onCouponsLoaded and onCouponStatusChanged on
        // this activity.
        presenter.attachView(this)
    }

    private fun setupRecyclerView() {
        binding.recyclerView.also {
            adapter = CouponListingAdapter(this)
            it.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
            it.adapter = adapter
        }
        // Initial load: the first page with no search filter.
        presenter.fetchCoupons(true, null)
        binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                // Paging example: with 20 items loaded and last visible position 19, 19 + 1 == 20,
                // so the next page is requested with the current query. This happens only if the
                // presenter is not already loading and reports another page.
                val pos = layoutManager.findLastVisibleItemPosition()
                val numItems = recyclerView.adapter?.itemCount
                if (null != numItems) {
                    if (pos + 1 == numItems && !presenter.isLoading() && presenter.hasNextPage()) {
                        presenter.fetchCoupons(false, searchQuery)
                    }
                }
            }
        })
        // Opening search hides the row holding the count and icon, then expands the search view. A
        // tap while the view is already expanded does nothing.
        binding.searchIcon.setOnClickListener {
            if (binding.searchView.isIconified) {
                binding.searchLayout.visibility = View.GONE
                binding.searchView.isIconified = false
            }
        }
    }

    private fun setupSearch() {
        // Recolors the search view's internal plate to white.
        val searchBackground =
            binding.searchView.findViewById<android.view.View>(R.id.search_plate)!!
        searchBackground.setBackgroundColor(ContextCompat.getColor(this, R.color.white))
        binding.searchView.setOnSearchClickListener {
            binding.searchLayout.visibility = View.GONE
        }

        // Returning false lets SearchView run its default close handling after the icon row is
        // shown again.
        binding.searchView.setOnCloseListener {
            binding.searchLayout.visibility = View.VISIBLE
            binding.searchView.visibility = View.VISIBLE
            false
        }

        searchSubject = PublishSubject.create()
        // Each emission waits for 750 ms with no newer query; for example, typing "a" then "ab"
        // within that time fetches only "ab", as a refresh. observeOn puts the presenter call on
        // the main thread, and errors go to ErrorLogger.
        searchDisposable = searchSubject
            ?.debounce(750, TimeUnit.MILLISECONDS)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({
                searchQuery = it
                presenter.fetchCoupons(true, it)
            }, {
                ErrorLogger.invoke(it)
            })

        binding.searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // searchQuery is updated at once, so scrolling or refreshing during the debounce
                // delay already uses the new text.
                searchQuery = newText.trim()
                searchSubject?.onNext(newText.trim())
                return true
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning false leaves submit handling to SearchView, since the debounced text
                // change already triggers the fetch.
                return false
            }
        })
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.coupon_code_full)
    }

    /**
     * When isRefresh is true, the list is replaced and the header and empty views are updated.
     * When false, the following page is appended to the adapter.
     */
    override fun onCouponsLoaded(isRefresh: Boolean, list: CouponListingBaseModel?, query: String?) {
        if (isRefresh) {
            // A missing list or missing data counts as 0 coupons.
            val count = list?.data?.count ?: 0
            if (count == 0) {
                if (pageCount == 0) {
                    binding.contentLayout.visibility = View.GONE
                    binding.loader.stop()
                    binding.emptyState.visibility = View.VISIBLE
                } else {
                    // After an earlier non-empty load, an empty result with no query still means
                    // the tutor has no coupons.
                    if (query.isNullOrEmpty()) {
                        binding.contentLayout.visibility = View.GONE
                        binding.loader.stop()
                        binding.emptyState.visibility = View.VISIBLE
                    } else {
                        // For an empty result with a non-empty query, the content stays visible
                        // with a no-results message and the count header is hidden.
                        binding.contentLayout.visibility = View.VISIBLE
                        binding.countLayout.visibility = View.GONE
                        binding.loader.start()
                        binding.noSearchResults.visibility = View.VISIBLE
                        binding.emptyState.visibility = View.GONE
                    }
                }
            } else {
                binding.contentLayout.visibility = View.VISIBLE
                binding.countLayout.visibility = View.VISIBLE
                binding.searchIcon.visibility = View.VISIBLE
                binding.loader.start()
                binding.emptyState.visibility = View.GONE
                // The count comes from the response's data.count, not from the size of the coupons
                // list.
                binding.countText.text = getString(R.string.x_your_coupon_codes, count)
                binding.noSearchResults.visibility = View.GONE
                pageCount++
            }
            // Replaces the adapter's items even when the result is empty, so earlier results are
            // cleared.
            adapter?.setCoupons(list?.data?.coupons)
            binding.swipeRefresh.isRefreshing = false
        } else {
            adapter?.addCoupons(list?.data?.coupons)
        }
    }

    override fun showProgress2() {
        binding.swipeRefresh.isRefreshing = true
    }

    override fun hideProgress() {
        binding.swipeRefresh.isRefreshing = false
    }

    override fun isProgressShowing(): Boolean {
        // Returns true while the refresh indicator is not spinning and false while it is.
        return if (binding.swipeRefresh != null) !binding.swipeRefresh.isRefreshing else false
    }

    override fun openCouponDetails(couponListingModel: CouponListingModel) {
        // Only an isEditable value of 1 passes true. Any other value, including null, passes
        // false.
        val intent = Intent(this, CouponDetails::class.java)
            .putExtra("PARAM_COUPON_CODE", couponListingModel.couponCodeModel?.code)
            .putExtra("PARAM_IS_EDITABLE", couponListingModel.isEditable == 1)
        startActivity(intent)
    }

    override fun showCouponBottomSheet(couponListingModel: CouponListingModel) {
        updateBottomSheet(couponListingModel)
        bottomSheetDialog?.show()
    }

    override fun onCouponStatusChanged(
        couponStatusResponse: CouponStatusResponse?,
        isDelete: Boolean?,
        isActive: Boolean
    ) {
        // Delete results carry data.success. A false or missing value shows a generic error and
        // leaves the sheet open.
        if (isDelete == true) {
            couponStatusResponse?.data?.success?.let {
                if (it) {
                    showToast(getString(R.string.coupon_code_deleted))
                    bottomSheetDialog?.dismiss()
                    presenter.fetchCoupons(true, searchQuery)
                } else {
                    showMessageRes(R.string.something_went_wrong)
                }
            }
                ?: run { showMessageRes(R.string.something_went_wrong) }
        } else {
            // Activate and inactivate results count as success when data.result is non-null.
            // isActive picks which message is shown, and then the first page is reloaded with the
            // current query.
            couponStatusResponse?.data?.result?.let {
                bottomSheetDialog?.dismiss()
                if (isActive) showMessageRes(R.string.coupon_activated)
                else showMessageRes(R.string.coupon_inactivated)
                presenter.fetchCoupons(true, searchQuery)
            } ?: run { showMessageRes(R.string.something_went_wrong) }
        }
    }

    /**
     * Fills the shared sheet for one coupon. All rows are hidden first so options from the coupon
     * shown before never linger. Rows are then shown by status and editability, and click
     * listeners are reassigned so they capture this coupon's code and name.
     */
    private fun updateBottomSheet(model: CouponListingModel) {
        val status = model.status?.status
        val type = model.type?.type
        val code = model.couponCodeModel?.code
        val name = model.name
        val editable = model.isEditable == 1
        shareLayout?.visibility = View.GONE
        shareCouponLayout?.visibility = View.GONE
        makeInactiveLayout?.visibility = View.GONE
        makeActiveLayout?.visibility = View.GONE
        editLayout?.visibility = View.GONE
        historyLayout?.visibility = View.GONE
        deleteLayout?.visibility = View.GONE
        // A null status or any value other than the five listed leaves every row hidden.
        when (status) {
            "INACTIVE" -> {
                if (editable) {
                    editLayout?.visibility = View.VISIBLE
                    makeActiveLayout?.visibility = View.VISIBLE
                    deleteLayout?.visibility = View.VISIBLE
                }
                historyLayout?.visibility = View.VISIBLE
            }

            "EXPIRED" -> {
                if (editable) {
                    editLayout?.visibility = View.VISIBLE
                    deleteLayout?.visibility = View.VISIBLE
                }
                historyLayout?.visibility = View.VISIBLE
            }

            "EXHAUSTED" -> {
                if (editable) {
                    editLayout?.visibility = View.VISIBLE
                    deleteLayout?.visibility = View.VISIBLE
                }
                historyLayout?.visibility = View.VISIBLE
            }

            "COMING SOON" -> {
                if (editable) {
                    editLayout?.visibility = View.VISIBLE
                    deleteLayout?.visibility = View.VISIBLE
                }
                historyLayout?.visibility = View.VISIBLE
            }

            "ACTIVE" -> {
                // For ACTIVE coupons, only the Public and Private types show options; any other
                // type leaves every row hidden. Exactly one share row is shown: shareLayout when
                // the share config is non-empty, shareCouponLayout when it is empty.
                if (type == "Public") {
                    if (editable) {
                        editLayout?.visibility = View.VISIBLE
                        makeInactiveLayout?.visibility = View.VISIBLE
                        deleteLayout?.visibility = View.VISIBLE
                    }
                    shareLayout?.visibility = ViewUtils.toVisibility(!ViewUtils.isEmpty(presenter.getDataManager().getShareConfig()))
                    shareCouponLayout?.visibility = ViewUtils.toVisibility(ViewUtils.isEmpty(presenter.getDataManager().getShareConfig()))
                    historyLayout?.visibility = View.VISIBLE
                } else if (type == "Private") {
                    if (editable) {
                        editLayout?.visibility = View.VISIBLE
                        makeInactiveLayout?.visibility = View.VISIBLE
                        deleteLayout?.visibility = View.VISIBLE
                    }
                    shareLayout?.visibility = ViewUtils.toVisibility(!ViewUtils.isEmpty(presenter.getDataManager().getShareConfig()))
                    shareCouponLayout?.visibility = ViewUtils.toVisibility(ViewUtils.isEmpty(presenter.getDataManager().getShareConfig()))
                    historyLayout?.visibility = View.VISIBLE
                }
            }
        }
        shareLayout?.setOnClickListener {
            // The share text joins the app name, a store link built from the deeplink base URL
            // string, and the organisation code.
            val appText = getString(R.string.app_name) + " App" + " " + ":" + " " +
                    "http://" + getString(R.string.deeplink_base_url_org) +
                    "/app/store?orgCode=" + AppInfo.getOrgCode()
            CurrencyFormatter.getInstance().share(this, appText, name, code)
        }
        deleteLayout?.setOnClickListener {
            // Delete is visible for editable ACTIVE coupons, but for them it only shows the
            // cannot-delete dialog.
            if (status == "ACTIVE") {
                showCannotDeleteDialog()
            } else {
                showDeleteConfirmation(code)
            }
        }
        // The Boolean tells showActivateDialog, and through it the presenter, which status to set.
        makeActiveLayout?.setOnClickListener { showActivateDialog(code, true) }
        makeInactiveLayout?.setOnClickListener { showActivateDialog(code, false) }
        editLayout?.setOnClickListener {
            bottomSheetDialog?.dismiss()
            val intent = Intent(this, CouponCreateDiscountType::class.java)
            // Opens the creation flow in edit mode for this coupon code.
            intent.putExtra("PARAM_EDIT_COUPON", true)
            intent.putExtra("PARAM_COUPON_CODE", code)
            startActivity(intent)
        }
        shareCouponLayout?.setOnClickListener {
            bottomSheetDialog?.dismiss()
            val appText = getString(R.string.app_name) + " App" + " " + ":" + " " +
                    "http://" + getString(R.string.deeplink_base_url_org) + "/app/store?orgCode=" + AppInfo.getOrgCode()
            // Falls back to 1 when the org details or their isGenericShare value are missing.
            CurrencyFormatter.getInstance().share(this, appText, name, code, presenter.getOrgDetails()?.isGenericShare ?: 1)
        }
        historyLayout?.setOnClickListener {
            bottomSheetDialog?.dismiss()
            val intent = Intent(this, CouponHistory::class.java)
                .also { it.putExtra("PARAM_COUPON_CODE", code) }
            startActivity(intent)
        }
    }

    private fun showActivateDialog(code: String?, isActive: Boolean) {
        // msg2 is the lowercase status word used in the message; its uppercase form labels the
        // confirm button.
        val msg2 =
            if (isActive) getString(R.string.active_small)
            else getString(R.string.inactive_small)
        val msg1 =
            getString(R.string.sure_to_make_coupon_active_inactive) + " " + code + " " + msg2 + "?"
        // The dialog is not cancelable, so it closes only through Cancel or the confirm button.
        // Confirm asks the presenter to change the status, and the outcome arrives in
        // onCouponStatusChanged.
        AlertDialog.Builder(this)
            .setMessage(msg1)
            .setCancelable(false)
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog?.dismiss()
            }
            .setPositiveButton(getString(R.string.make_active_inactive, msg2.uppercase(Locale.ROOT))) { dialog, _ ->
                presenter.changeCouponStatus(code, isActive)
                dialog?.dismiss()
            }
            .create().apply {
                if (!isShowing) {
                    show()
                }
            }
    }

    private fun showDeleteConfirmation(code: String?) {
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.sure_to_delete_coupon, code))
            .setCancelable(false)
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog?.dismiss()
            }
            .setPositiveButton(R.string.delete) { dialog, _ ->
                presenter.deleteCoupon(code)
                // Starts this screen again right after the delete request is handed to the
                // presenter.
                startActivity(Intent(this@CouponListing, CouponListing::class.java))
                dialog?.dismiss()
            }
            .create()
            .apply {
                if (!isShowing) {
                    show()
                }
            }
    }

    private fun showCannotDeleteDialog() {
        val title = getString(R.string.cannot_delete_coupon)
        val text = getString(R.string.your_coupon_code_is_active_visible)
        val button = getString(R.string.okay)
        // Uses DialogDismissCallback, whose click handlers do nothing, and turns off cancelling.
        ConfirmDialog(
            this,
            1,
            R.drawable.ic_close_cross_red_circle,
            title,
            text,
            button,
            DialogDismissCallback(),
            false,
            "",
            false
        ).apply {
            setCancelable(false)
            if (!isShowing) {
                show()
            }
        }
    }

    override fun onBackPressed() {
        // CLEAR_TOP removes activities above an existing HomeActivity in the task, and finish
        // closes this screen, so back lands on home.
        val intent = Intent(this, HomeActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
    }

    private fun createHelpDeeplink(): DeeplinkModel {
        val deeplinkModel = DeeplinkModel()
        // Any exception while filling the model is printed, and the model is returned as it
        // stands.
        try {
            // The help page is the app's own coupon help screen, opened through the deeplink navigator.
            deeplinkModel.screen = "SCREEN_COUPON_HELP"
            deeplinkModel.paramOne = "http://couponhelp.example/"
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return deeplinkModel
    }
}

/*
 * Shows the usage history of one coupon, whose code arrives as the intent extra
 * "PARAM_COUPON_CODE". onCreate reads that code, displays it, builds the list, and then asks the
 * presenter to fetch the history for it. The presenter calls back through showCouponHistory, which
 * passes the history list to the adapter and the summary to a text view. The code must be read
 * before setupRecyclerView, because the fetch there uses it.
 */
package co.valmera.app.ui.tutor.couponManagement.couponHistory

import android.os.Bundle
import android.view.MenuItem
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponHistoryBaseModel
import javax.inject.Inject
import couponhistory.CouponHistoryAdapter
import couponhistory.CouponHistoryPresenter
import couponhistory.CouponHistoryView
import databinding.ActivityCouponHistoryBinding

class CouponHistory : BaseActivity(),
    CouponHistoryView {

    companion object {
        const val pageSize = 8
    }

    lateinit var binding: ActivityCouponHistoryBinding

    /**
     * Null when the intent lacks the extra; it is then passed as null to both the text view and
     * fetchCouponHistory.
     */
    private var couponCode: String? = null

    @Inject
    lateinit var presenter: CouponHistoryPresenter<CouponHistoryView>
    /**
     * Null until setupRecyclerView runs, so a callback arriving earlier skips the list update but
     * still sets the summary.
     */
    private var adapter: CouponHistoryAdapter? = null

    fun setupRecyclerView() {
        // The !! throws a NullPointerException if the inflated layout has no view with id
        // recycler_history.
        val rv = findViewById<RecyclerView>(R.id.recycler_history)!!

        adapter = CouponHistoryAdapter(this)

        val layoutManager = LinearLayoutManager(
            ValmeraApplication.instance,
            LinearLayoutManager.VERTICAL, false
        )

        rv.layoutManager = layoutManager
        rv.adapter = adapter

        // The fetch runs last, so the adapter is already attached when results come back.
        presenter.fetchCouponHistory(couponCode)
    }

    fun setupPresenter() {
        activityComponent.injectCouponHistory(this)
        presenter.onAttach(this)
    }
    fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(getString(R.string.coupon_history))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCouponHistoryBinding.inflate(
            layoutInflater
        )
        setContentView(binding.root)
        setupPresenter()
        setupToolbar()
        couponCode = intent.getStringExtra("PARAM_COUPON_CODE")
        binding.tvCouponCode.setText(couponCode)
        setupRecyclerView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun showCouponHistory(model: CouponHistoryBaseModel?) {

        // A null model or null data yields null here, which is passed on unchanged to updateList
        // and setText.
        adapter?.updateList(model?.data?.historyList)
        binding.tvSummary.setText(model?.data?.summary)
    }



}

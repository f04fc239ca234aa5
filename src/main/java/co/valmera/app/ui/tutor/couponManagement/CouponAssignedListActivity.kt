/*
 * Shared base for screens that show one list about a coupon. onCreate inflates the layout and has
 * the subclass inject the presenter, then attaches it. It sets the toolbar with the subclass's
 * title, shows the coupon code from the intent, wires an empty adapter and calls load with that
 * code. Rows reach the adapter through show or showCouponHistory, and each of these also toggles
 * the empty message.
 */
package co.valmera.app.ui.tutor.couponManagement

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponHistoryBaseModel
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponHistoryModel
import couponhistory.CouponHistoryAdapter
import couponhistory.CouponHistoryPresenter
import couponhistory.CouponHistoryView
import databinding.ActivityCouponAssignedListBinding
import javax.inject.Inject

/**
 * One list of a coupon's details (its courses, students or uses), for the coupon whose code the
 * intent's "PARAM_COUPON_CODE" carries, under the screen's title.
 */
abstract class CouponAssignedListActivity : BaseActivity(), CouponHistoryView {

    private lateinit var binding: ActivityCouponAssignedListBinding
    private var adapter: CouponHistoryAdapter? = null

    @Inject
    lateinit var presenter: CouponHistoryPresenter<CouponHistoryView>

    /**
     * Read in onCreate, after construction, so a subclass's initialized value is already set.
     */
    protected abstract val titleRes: Int

    protected abstract fun inject()

    /** Fetches the list of the coupon, shown by [show] or [showCouponHistory]. */
    protected abstract fun load(couponCode: String?)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCouponAssignedListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Must run before presenter.onAttach, because the lateinit presenter stays unset until
        // injection and reading it earlier throws.
        inject()
        presenter.onAttach(this)
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(titleRes)
        // A missing extra leaves the code label empty and passes null to load.
        val couponCode = intent.getStringExtra("PARAM_COUPON_CODE")
        binding.tvCouponCode.text = couponCode
        adapter = CouponHistoryAdapter(this)
        binding.recyclerList.layoutManager = LinearLayoutManager(this)
        binding.recyclerList.adapter = adapter
        // Runs last, so the adapter exists before any rows arrive.
        load(couponCode)
    }

    override fun showCouponHistory(model: CouponHistoryBaseModel?) {
        // A null model, data or list becomes an empty list, which shows the empty message.
        show(model?.data?.historyList ?: ArrayList())
    }

    protected fun show(rows: ArrayList<CouponHistoryModel>) {
        adapter?.updateList(rows)
        binding.tvEmpty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}

package co.valmera.app.ui.tutor.couponManagement.couponStudentDetails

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

/** The students a private coupon is limited to (from its details' total students). */
class CouponStudentDetails : BaseActivity(), CouponHistoryView {

    private lateinit var binding: ActivityCouponAssignedListBinding
    private var adapter: CouponHistoryAdapter? = null

    @Inject
    lateinit var presenter: CouponHistoryPresenter<CouponHistoryView>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCouponAssignedListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        activityComponent.inject(this)
        presenter.onAttach(this)
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.eligible_students)
        val couponCode = intent.getStringExtra("PARAM_COUPON_CODE")
        binding.tvCouponCode.text = couponCode
        adapter = CouponHistoryAdapter(this)
        binding.recyclerList.layoutManager = LinearLayoutManager(this)
        binding.recyclerList.adapter = adapter
        presenter.fetchCouponStudents(couponCode) { response ->
            show(ArrayList(response.data?.students.orEmpty().map { student ->
                CouponHistoryModel().apply { title = student.name; description = student.mobile }
            }))
        }
    }

    override fun showCouponHistory(model: CouponHistoryBaseModel?) {
        show(model?.data?.historyList ?: ArrayList())
    }

    private fun show(rows: ArrayList<CouponHistoryModel>) {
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

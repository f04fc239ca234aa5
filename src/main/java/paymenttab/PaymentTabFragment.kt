/*
 * Loading runs through the injected presenter. setUpViews injects and attaches it, then calls
 * loadData with the user id taken from the arguments, and the overridden onPaymentsLoaded and
 * onNoData redraw the list. onPaymentsLoaded rebuilds the groups from scratch each time. Each
 * group's click opens the listing through listingLauncher, whose OK result calls loadData again.
 * The presenter is detached in onDestroyView only if injection has run.
 */
package paymenttab

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import co.valmera.app.R
import co.valmera.app.data.model.payments.transactions.FeeTransaction
import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.Tab
import co.valmera.app.data.model.studentprofile.payments.PaymentsResponseModel
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.common.userprofile.paymentsfragment.paymentslisting.PaymentsListingActivity
import databinding.FragmentPaymentTabBinding
import databinding.ItemPaymentBucketBinding
import mvp.MvpPresenter
import mvp.MvpView
import helpers.DateFormatter
import utils.CurrencyFormatter
import utils.DateUtils2
import javax.inject.Inject

/**
 * A profile's payments tab: the student's instalments from the backend, due, upcoming and paid,
 * each group with its total and each instalment with its amount and date; a group opens the
 * payments listing of that group, and a change made there loads the tab again.
 */
class PaymentTabFragment : BaseFragment(), MvpView {

    @Inject
    lateinit var presenter: MvpPresenter<MvpView>

    private lateinit var binding: FragmentPaymentTabBinding

    /**
     * Registered as a field initialiser because activity result launchers must be registered
     * before the fragment is created. A cancelled listing leaves the tab as it is.
     */
    private val listingLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) loadData()
    }

    /**
     * Read from the arguments on each access, so it is null for a fragment not built by
     * newInstance, and loadData then sends -1 as the user id.
     */
    private val metaData: MetaData? get() = arguments?.getSerializable(ARG_META_DATA) as? MetaData

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentPaymentTabBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun setUpViews(view: View) {
        // Injection must come before attachView, since presenter is lateinit and reading it
        // earlier throws.
        activityComponent.inject(this)
        presenter.attachView(this)
        loadData()
    }

    override fun loadData() {
        presenter.loadPayments(metaData?.userId ?: -1, -1)
    }

    override fun onPaymentsLoaded(data: PaymentsResponseModel.Data.ResponseData?) {
        isDataLoaded = true
        // Cleared first, so a reload after the listing returns replaces the groups instead of
        // appending to them.
        binding.llBuckets.removeAllViews()
        val instalments = data?.instalmentData
        // The listing's position is its rows' status: 1 unpaid (due), 2 upcoming, 3 paid.
        addBucket(1, getString(R.string.due_instalments), "due", instalments?.dueInstalments)
        addBucket(2, getString(R.string.upcoming_instalments), "upcoming", instalments?.upcomingInstalments)
        addBucket(3, getString(R.string.paid_instalments), "paid", instalments?.paidInstalments)
        // The empty text shows only when addBucket skipped all three groups because each was null
        // or empty.
        binding.tvEmpty.visibility = if (binding.llBuckets.childCount == 0) View.VISIBLE else View.GONE
    }

    private fun addBucket(position: Int, title: String, type: String, transactions: ArrayList<FeeTransaction>?) {
        if (transactions.isNullOrEmpty()) return
        val bucket = ItemPaymentBucketBinding.inflate(layoutInflater, binding.llBuckets, false)
        // The group total sums getAmountWithTax for each instalment, whereas each row below
        // formats the raw discountedAmount.
        val total = transactions.sumOf { DateFormatter.getAmountWithTax(it.discountedAmount, it.taxType, it.taxValue) }
        // For example, three due instalments give the due title with a count of 3.
        bucket.tvBucketTitle.text = getString(R.string.payment_bucket_title, title, transactions.size)
        bucket.tvBucketTotal.text = CurrencyFormatter.getInstance().formatAmount(total.toString())
        for (transaction in transactions) {
            val row = TextView(requireContext())
            // Paid instalments show their receipt date; due and upcoming ones show their due date.
            val date = if (position == 3) transaction.receiptDate else transaction.dueDate
            // The date is parsed as an ISO timestamp with milliseconds and a literal Z, then
            // reformatted with DATE_FORMAT_4.
            row.text = getString(R.string.payment_row, transaction.transactionName,
                CurrencyFormatter.getInstance().formatAmount(transaction.discountedAmount.toString()),
                DateUtils2.getFormattedDate(date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", DateUtils2.DATE_FORMAT_4))
            bucket.llBucketRows.addView(row)
        }
        bucket.root.setOnClickListener {
            listingLauncher.launch(PaymentsListingActivity.createIntent(requireContext(), position, title, type,
                metaData?.userId, -1))
        }
        binding.llBuckets.addView(bucket.root)
    }

    override fun onNoData() {
        binding.llBuckets.removeAllViews()
        binding.tvEmpty.visibility = View.VISIBLE
    }

    override fun onDestroyView() {
        // presenter is set only in setUpViews, so this check avoids an exception when the view is
        // destroyed before injection ran.
        if (::presenter.isInitialized) presenter.onDetach()
        super.onDestroyView()
    }

    companion object {
        private const val ARG_META_DATA = "ARG_META_DATA"
        private const val ARG_TAB = "ARG_TAB"

        fun newInstance(metaData: MetaData, tab: Tab): PaymentTabFragment = PaymentTabFragment().apply {
            arguments = Bundle().apply {
                putSerializable(ARG_META_DATA, metaData)
                putSerializable(ARG_TAB, tab)
            }
        }
    }
}

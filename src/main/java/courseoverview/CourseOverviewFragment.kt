/*
 * Loads a course's overview from the backend once the views are set up, fills in the name,
 * description and price, and chooses between the Buy and instalment buttons from the purchase
 * flags. The loaded model is kept in a field, so later button taps and the share methods read its
 * latest values. After each successful load, the host activity, when it implements
 * CourseOverviewListener, receives the selected state, the payable amount and the overview. The
 * request is held in a CompositeDisposable that onDestroyView clears, and the binding is dropped
 * there too.
 */
package courseoverview

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.ui.base.BaseFragment
import databinding.FragmentCourseOverviewBinding
import extensions.isEnabled
import io.reactivex.disposables.CompositeDisposable
import utils.CurrencyFormatter
import utils.FileUtils

/**
 * A course page's overview tab: the course's name, description and price from the backend
 * (GET v2/courses/overview). A course the viewer has not bought shows Buy now; one bought through
 * instalments shows the next instalment's payment. The host (CourseOverviewListener) gets the
 * overview, the amount and the taps.
 */
class CourseOverviewFragment : BaseFragment() {

    private var binding: FragmentCourseOverviewBinding? = null
    private val disposables = CompositeDisposable()
    private var model: GetOverviewModel.OverViewModel? = null

    private val courseId get() = arguments?.getInt(ARG_COURSE_ID, -1) ?: -1
    private val listener get() = activity as? CourseOverviewListener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentCourseOverviewBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun setUpViews(view: View) {
        binding?.tvOverviewName?.text = arguments?.getString(ARG_COURSE_NAME)
        // Buy reports the screen as "course" and not as an instalment; the host decides what
        // follows.
        binding?.btnOverviewBuy?.setOnClickListener { listener?.onBuyNowClick("course", false) }
        binding?.btnOverviewInstallment?.setOnClickListener {
            // The amount is read from the model at tap time, so a reload changes what a later tap
            // pays; with no instalment data nothing is sent.
            model?.overViewCourseModel?.installments?.installmentPaymentData?.purchaseAmount?.let { listener?.onInstallmentAmount(it) }
        }
        binding?.tvOverviewShare?.setOnClickListener { listener?.onShareClicked(model?.overViewCourseModel?.socialLinks) }
        loadData()
    }

    override fun loadData() {
        val component = ValmeraApplication.getInstance().tracingComponent
        val dataManager = component.dataManager()
        disposables.add(dataManager.getCourseOverview(dataManager.getAccessToken(), courseId)
            .subscribeOn(component.schedulerProvider().io())
            .observeOn(component.schedulerProvider().ui())
            .subscribe({ response ->
                isDataLoaded = true
                // isDataLoaded is already true here even when data is null, and in that case
                // neither the views nor the host are updated.
                val data = response.data ?: return@subscribe
                model = data
                show(data)
                listener?.let { host ->
                    val course = data.overViewCourseModel
                    course?.selectedState?.let { host.setSelectedState(it) }
                    // toLong drops any fraction of the float amount, so 49900.7 becomes 49900.
                    course?.priceDetails?.totalPayableAmount?.let { host.onAmountLong(it.toLong()) }
                    // With no metadata, the host gets a new empty MetaData instead of null.
                    host.onOverviewLoaded(data.metaData ?: GetOverviewModel.MetaData(), data)
                }
            }, { throwable -> android.util.Log.e("CourseOverview", "Not loaded", throwable) }))
    }

    private fun show(data: GetOverviewModel.OverViewModel) {
        // Returns when there is no binding, such as before onCreateView or after onDestroyView.
        val binding = binding ?: return
        val course = data.overViewCourseModel
        binding.tvOverviewName.text = course?.details?.name
        binding.tvOverviewDescription.text = course?.details?.description
        val price = course?.priceDetails?.totalPayableAmount
        // The float amount is divided by 100 before formatting, so 49900.0 becomes "499.0"; a null
        // price leaves the price text empty.
        binding.tvOverviewPrice.text = price?.let { CurrencyFormatter.getInstance().format((it / 100).toString()) }
        val purchased = isEnabled(data.metaData?.isPurchased)
        binding.btnOverviewBuy.visibility = if (purchased) View.GONE else View.VISIBLE
        // The Buy label still needs a value when the price is missing, so it formats 0 divided by
        // 100, which is "0.0".
        binding.btnOverviewBuy.text = getString(R.string.course_overview_buy_now,
            CurrencyFormatter.getInstance().format(((price ?: 0f) / 100).toString()))
        val installments = course?.installments
        val nextInstallment = installments?.installmentPaymentData?.purchaseAmount
        // The instalment button appears only for a bought course that is marked as bought through
        // instalments and also has a next instalment amount; otherwise it is hidden.
        if (purchased && isEnabled(installments?.purchasedViaInstallment) && nextInstallment != null) {
            binding.btnOverviewInstallment.visibility = View.VISIBLE
            binding.btnOverviewInstallment.text = getString(R.string.course_overview_pay_installment,
                CurrencyFormatter.getInstance().format((nextInstallment / 100).toString()))
        } else {
            binding.btnOverviewInstallment.visibility = View.GONE
        }
        binding.tvOverviewShare.visibility = if (course?.socialLinks != null) View.VISIBLE else View.GONE
    }

    /** Loads the overview again (after a coupon, a payment or a change of the course). */
    fun refreshPage() {
        loadData()
    }

    /** The state picked in the host's state sheet. */
    fun updateSelectedState(state: GetOverviewModel.States) {
        binding?.tvOverviewState?.text = state.name
    }

    /** Shares the course's name and link through the system's chooser. */
    fun shareCourse(name: String?) {
        // Prefers the details' share URL and falls back to the social links' copy URL.
        val url = model?.overViewCourseModel?.details?.shareUrl ?: model?.overViewCourseModel?.socialLinks?.copyUrl
        // Nulls are dropped, so with no URL only the name is shared, and with neither the shared
        // text is empty.
        val text = listOfNotNull(name, url).joinToString("\n")
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null))
    }

    /** Copies the course's link. */
    fun shareCourseLink() {
        // With no link of either kind, it returns without copying and without a toast.
        val url = model?.overViewCourseModel?.details?.shareUrl ?: model?.overViewCourseModel?.socialLinks?.copyUrl ?: return
        FileUtils.copyToClipboard(requireContext(), url)
        showToast(R.string.copied_to_clipboard)
    }

    override fun onDestroyView() {
        // clear, unlike dispose, leaves the container usable, so a new view of the same fragment
        // can load again.
        disposables.clear()
        binding = null
        super.onDestroyView()
    }

    companion object {
        private const val ARG_COURSE_ID = "ARG_COURSE_ID"
        private const val ARG_PURCHASED = "ARG_PURCHASED"
        private const val ARG_COURSE_NAME = "ARG_COURSE_NAME"

        @JvmStatic
        fun newInstance(courseId: Int, openedAsPurchased: Boolean, courseName: String?) = CourseOverviewFragment().apply {
            arguments = Bundle().apply {
                putInt(ARG_COURSE_ID, courseId)
                putBoolean(ARG_PURCHASED, openedAsPurchased)
                putString(ARG_COURSE_NAME, courseName)
            }
        }
    }
}

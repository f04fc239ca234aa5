/*
 * Shows one course's details (thumbnail, description, validity, batch list, price or receipt) and
 * drives buying it, downloading its receipt and opening its batches. onCreate resolves the course
 * id from a view intent, an extra or a deeplink model, then asks the presenter to load it. The
 * presenter calls back showCourseDetails or showError. The fields set there (isPurchased,
 * totalPayableAmount, discountedPrice) later steer onBatchClicked. Payment and batch screens
 * return through onActivityResult under request codes 6009 and 6008, and a finished purchase
 * relaunches this screen with PARAM_COURSE_PURCHASED so the success sheet appears.
 */
package co.valmera.app.ui.common.videostore.coursedetail

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Annotation
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.videostore.course.CourseDetailModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.ui.common.videostore.batchdetail.ContentActivity
import co.valmera.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity
import co.valmera.app.ui.tutor.feemanagement.downloadreceipt.DownloadPaymentReceiptService
import com.google.android.material.bottomsheet.BottomSheetDialog
import javax.inject.Inject
import coursedetail.CourseDetailPresenter
import coursedetail.CourseDetailView
import constants.AppConstants
import utils.CurrencyFormatter
import utils.DateUtils2
import utils.FileUtils
import helpers.ImageLoader
import databinding.ActivityCourseDetailBinding

/**
 * Acts as the presenter's view and as the listener for batch rows in the sub-course list.
 */
class CourseDetailActivity : BaseActivity(), CourseDetailView, CourseDetailAdapter.Listener {

    companion object

    private lateinit var binding: ActivityCourseDetailBinding

    /**
     * Injected in setupPresenter, so it must not be touched before onCreate runs that step.
     */
    @Inject
    lateinit var presenter: CourseDetailPresenter<CourseDetailView>

    /**
     * Picks the branch in onBatchClicked: true opens the batch detail, false opens a content
     * preview for a result.
     */
    private var isPurchased = false
    /**
     * Set only while the course is unpurchased, and forwarded as PARAM_AMOUNT to both batch
     * screens; a purchased course leaves it at 0.
     */
    private var totalPayableAmount = 0L
    /**
     * Price minus discount as a float, e.g. 500 − 100 gives 400.0, sent as PARAM_DISPLAY_AMOUNT to
     * the preview screen.
     */
    private var discountedPrice = 0F
    private var adapter: CourseDetailAdapter? = null
    /**
     * −1 means no usable id; onCreate finishes the screen instead of loading when it stays −1.
     */
    private var courseId = -1


    @Suppress("UNUSED_PARAMETER")
    fun onReadMoreClick(view: View) {
        // The label is chosen from the expanded state read before toggle() flips it.
        if (binding.tvDescription.isExpanded)
            binding.tvReadMore.text = getString(R.string.read_less)
        else
            binding.tvReadMore.text = getString(R.string.read_more)
        binding.tvDescription.toggle()
    }


    @Suppress("UNUSED_PARAMETER")
    fun onDownloadReceiptClick(model: CourseDetailModel, view: View) {
        downloadReceipt(model.receiptUrl)
    }

    @Suppress("UNUSED_PARAMETER")
    fun onBuyNowClick(model: CourseDetailModel, view: View) {
        // Request code 6009 brings the payment result back to onActivityResult. PARAM_ID carries
        // this screen's courseId, while PARAM_COURSE_ID carries the loaded model's id.
        startActivityForResult(Intent(this, CommonOnlinePayActivity::class.java)
                .putExtra("PARAM_AMOUNT", model.totalPayableAmount)
                .putExtra("PARAM_ID", courseId.toString())
                .putExtra("PARAM_ID_LABEL", "courseId")
                .putExtra("PARAM_COURSE_ID", model.id.toString())
                .putExtra("PARAM_COURSE_NAME", model.name)
        , 6009)
    }

    @Suppress("UNUSED_PARAMETER")
    fun onShareClick(model: CourseDetailModel, view: View) {
        // With no network, the tap does nothing and shows no message.
        if (presenter.isNetworkConnected())
            CurrencyFormatter.getInstance().share(this, model.shareUrl!!, null, null)
    }

    @Suppress("UNUSED_PARAMETER")
    fun onPaymentSheetCourseClick(paymentSuccessBottomSheet: BottomSheetDialog, view: View) {
        paymentSuccessBottomSheet.dismiss()
    }

    @Suppress("UNUSED_PARAMETER")
    fun onPaymentSheetLaterClick(paymentSuccessBottomSheet: BottomSheetDialog, view: View) {
        paymentSuccessBottomSheet.dismiss()
    }

    /**
     * Empty or null url shows a toast. With storage permission, a service downloads the url,
     * handed over inside a nested bundle. Without it, permission is requested under code 69, and
     * onPermissionsRequested2 handles the answer.
     */
    private fun downloadReceipt(url: String?) {
        if (TextUtils.isEmpty(url)) showToast(getString(R.string.receipt_not_generated))
        else if (isPermissionGranted("android.permission.WRITE_EXTERNAL_STORAGE")) {
            val bundle = Bundle()
            bundle.putString("param_download_url", url)
            startService(Intent(this, DownloadPaymentReceiptService::class.java)
                .putExtra("param_bundle", bundle))
            showToastRes(R.string.receipt_being_downloaded_check_notification)
        } else {
            val permissions = presenter.getPermissionRequests("android.permission.WRITE_EXTERNAL_STORAGE")
            requestPermissionsLegacy(69, *permissions)
        }
    }

    /**
     * Hides the terms line when no url is given; otherwise makes the annotated words of the string
     * resource open the url.
     */
    private fun showTermsAndConditions(url: String?) {
        if (TextUtils.isEmpty(url)) binding.tvTermsConditions.visibility = View.GONE
        else {
            binding.tvTermsConditions.visibility = View.VISIBLE
            try {
                // A resource with no markup comes back as a plain String, so this cast would throw
                // and be caught below, leaving the view's text unchanged.
                val text = getText(R.string.video_store_t_c) as SpannedString
                // The builder copies the text, so annotation offsets read from text line up with
                // positions in builder.
                val builder = SpannableStringBuilder(text)

                // Annotations with key "click" mark the part of the text that opens the terms link
                val annotations = text.getSpans(0, text.length, Annotation::class.java)
                if (annotations.isNotEmpty()) for (annotation in annotations) {
                    // Only annotations keyed "click" become links; other keys are left as plain
                    // text.
                    if (annotation.key == "click") builder.setSpan(object : ClickableSpan() {
                        override fun onClick(widget: View) = FileUtils.openUrl(this@CourseDetailActivity, url)

                        override fun updateDrawState(paint: TextPaint) {
                            super.updateDrawState(paint)
                            paint.isUnderlineText = true
                            paint.color = ContextCompat.getColor(this@CourseDetailActivity, R.color.link)
                        }
                    }, text.getSpanStart(annotation), text.getSpanEnd(annotation), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                binding.tvTermsConditions.text = builder
                // Without LinkMovementMethod the ClickableSpan would draw but never receive taps;
                // the transparent highlight hides the press tint.
                binding.tvTermsConditions.movementMethod = LinkMovementMethod.getInstance()
                binding.tvTermsConditions.highlightColor = Color.TRANSPARENT

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Built fresh on each call and never stored; its buttons get the dialog passed in so they can
     * dismiss it.
     */
    private fun showPaymentSuccessSheet(courseName: String?) {
        val paymentSuccessBottomSheet = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.layout_bottom_sheet_success_payment, null)
        val courseNameView = view.findViewById<TextView>(R.id.tv_course_name)!!
        val courseButton = view.findViewById<Button>(R.id.btn_sheet_course)!!
        val laterView = view.findViewById<TextView>(R.id.tv_check_later)!!

        courseNameView.text = courseName
        courseButton.setOnClickListener { onPaymentSheetCourseClick(paymentSuccessBottomSheet, it) }
        laterView.setOnClickListener { onPaymentSheetLaterClick(paymentSuccessBottomSheet, it) }

        paymentSuccessBottomSheet.setContentView(view)
        paymentSuccessBottomSheet.show()
    }

    private fun setupPresenter() {
        activityComponent.inject(this)
        presenter.attach(this)
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    private fun setupViews() {
        setupToolbar()
        // Turned off so the list scrolls with the page rather than on its own.
        ViewCompat.setNestedScrollingEnabled(binding.rvSubCourses, false)
        // Starts empty; showCourseDetails clears and refills it on each load.
        adapter = CourseDetailAdapter(this, ArrayList(), listener = this)
        binding.rvSubCourses.adapter = adapter
        binding.rvSubCourses.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
    }


    /**
     * Swaps the content and buy bar for the error panel; showCourseDetails reverses all three
     * visibilities.
     */
    override fun showError(message: String) {
        binding.layoutContent.visibility = View.GONE
        binding.layoutBuyNow.visibility = View.GONE

        binding.layoutError.llError.visibility = View.VISIBLE
        binding.layoutError.tvError.text = message
    }

    /**
     * Relaunches with the purchased flag so the new instance reloads the course and shows the
     * success sheet, then closes this one.
     */
    override fun restartAfterPurchase() {
        startActivity(Intent(this, CourseDetailActivity::class.java)
            .putExtra("PARAM_COURSE_ID", courseId)
            .putExtra("PARAM_COURSE_PURCHASED",true))
        finish()
    }

    override fun showCourseDetails(model: CourseDetailModel?) {

        binding.layoutContent.visibility = View.VISIBLE
        binding.layoutBuyNow.visibility = View.VISIBLE
        binding.layoutError.llError.visibility = View.GONE

        // Only the extra's presence is checked, not its value.
        if(intent.hasExtra("PARAM_COURSE_PURCHASED"))
            showPaymentSuccessSheet(model!!.name)
        // With no thumbnail, a dark overlay and the course name are drawn over the placeholder
        // image.
        if (TextUtils.isEmpty(model?.thumbnail)) {
            binding.layoutThumbnail.foreground = ColorDrawable(ContextCompat.getColor(this, R.color.shadow_black))
            binding.tvThumbnailName.visibility = View.VISIBLE
        } else {
            binding.layoutThumbnail.foreground = null
            binding.tvThumbnailName.visibility = View.GONE
        }
        ImageLoader.loadImage(binding.ivThumbnail, model?.thumbnail, R.drawable.course_placeholder)

        supportActionBar!!.title = model?.name
        binding.tvCourseName.text = model?.name
        binding.tvThumbnailName.text = model?.name


        binding.tvDescription.text = model?.description
        if (TextUtils.isEmpty(model?.description)) binding.tvDescription.visibility = View.GONE
        else binding.tvDescription.visibility = View.VISIBLE

        val trimLength = binding.tvDescription.trimLength

        // "Read more" is shown only when the description is longer than the view's trim length.
        if (trimLength < binding.tvDescription.originalLength) binding.tvReadMore.visibility = View.VISIBLE
        else binding.tvReadMore.visibility = View.GONE
        if (binding.tvDescription.isExpanded)
            binding.tvReadMore.text = getString(R.string.read_more)
        else
            binding.tvReadMore.text = getString(R.string.read_less)
        binding.tvReadMore.setOnClickListener { onReadMoreClick(it) }

        when {
            // A lifetime course shows the lifetime label; otherwise the number comes first, then
            // the label looked up for expiryDateType, e.g. value 6 gives "6 " followed by that
            // label.
            model?.lifetime == AppConstants.YesNo.YES.value -> binding.tvValidity.text = getString(R.string.lifetime)
            else -> binding.tvValidity.text = String.format("%d %s", model?.expiryDateValue,
                    CurrencyFormatter.getInstance().expiryDateTypes.get(model?.expiryDateType!!))
        }

        binding.tvSubCourses.text = String.format(getString(R.string.sub_courses), model.batches!!.size)
        adapter!!.clearItems()
        adapter!!.setItems(model.batches!!)

        // Purchased students see the amount paid, purchase date and receipt link. Other purchased
        // users see the price breakup. Neither gets a buy bar.
        if (model.isPurchased == AppConstants.YesNo.YES.value) {
            isPurchased = true
            if (presenter.getUserType() == AppConstants.PersonType.STUDENT.value) {
                binding.layoutReceipt.visibility = View.VISIBLE
                binding.layoutPriceBreakup.visibility = View.GONE
                binding.layoutBuyNow.visibility = View.GONE

                // Amount paid is price minus discount, e.g. 500 − 100 shows the formatted 400.
                binding.tvAmountPaid.text = String.format("%s", CurrencyFormatter.getInstance().formatAmount((model.price - model.discount).toString()))
                // receiptDate is parsed as an ISO UTC timestamp with milliseconds and shown in
                // DateUtils2.defaultZone.
                binding.tvPurchaseDate.text = DateUtils2.DateTimeFormatter.format(model.receiptDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", DateUtils2.defaultZone)
                binding.tvDownloadReceipt.setOnClickListener { onDownloadReceiptClick(model, it) }
            } else {
                binding.layoutReceipt.visibility = View.GONE
                binding.layoutPriceBreakup.visibility = View.VISIBLE
                binding.layoutBuyNow.visibility = View.GONE

                binding.tvPrice.text = String.format("%s", CurrencyFormatter.getInstance().formatAmount(model.price.toString()))
                // The discount is prefixed with a minus sign, e.g. 100 shows as "-" plus the
                // formatted 100.
                binding.tvDiscount.text = String.format("-%s", CurrencyFormatter.getInstance().formatAmount(model.discount.toString()))
                binding.tvTotalPrice.text = String.format("%s", CurrencyFormatter.getInstance().formatAmount((model.price - model.discount).toString()))
            }
        } else {
            isPurchased = false
            binding.layoutReceipt.visibility = View.GONE
            binding.layoutPriceBreakup.visibility = View.VISIBLE
            binding.layoutBuyNow.visibility = View.VISIBLE

            binding.tvPrice.text = String.format("%s", CurrencyFormatter.getInstance().formatAmount(model.price.toString()))
            binding.tvDiscount.text = String.format("-%s", CurrencyFormatter.getInstance().formatAmount(model.discount.toString()))
            binding.tvTotalPrice.text = String.format("%s", CurrencyFormatter.getInstance().formatAmount((model.price - model.discount).toString()))

            // The button shows two decimals, while the breakup labels above show at most two.
            binding.btnBuyNow.text = String.format(getString(R.string.buy_now_for_string), CurrencyFormatter.getInstance().formatAmountWithPrecision((model.price - model.discount).toString(), 2))
            // The click hands over this model, whose totalPayableAmount, id and name go to the
            // payment screen.
            binding.btnBuyNow.setOnClickListener { onBuyNowClick(model, it) }
            // These two values are set only here, so onBatchClicked sends them only for an
            // unpurchased course.
            totalPayableAmount = model.totalPayableAmount
            discountedPrice = (model.price - model.discount).toFloat()
        }

        showTermsAndConditions(model.tncUrl)

        if (TextUtils.isEmpty(model.shareUrl)) binding.ivShare.visibility = View.GONE
        else binding.ivShare.visibility = View.VISIBLE
        // The listener is set even when the icon is hidden, so a visible icon always has a current
        // model.
        binding.ivShare.setOnClickListener { onShareClick(model, it) }
    }

    /**
     * A purchased course opens the full batch view. Otherwise a content preview opens under code
     * 6008 with the price to show; a successful purchase there comes back to onActivityResult.
     */
    override fun onBatchClicked(courseDetailBatchModel: CourseDetailModel.CourseDetailBatchModel) {
        if (isPurchased) {
            startActivity(Intent(this, OnlineBatchDetailActivity::class.java)
                    .putExtra("PARAM_FOLDER_ID", -1)
                    .putExtra("PARAM_BATCH_CODE", courseDetailBatchModel.batchCode)
                    .putExtra("PARAM_BATCH_NAME", courseDetailBatchModel.name)
                    .putExtra("PARAM_AMOUNT", totalPayableAmount)
                    .putExtra("PARAM_COURSE_ID",courseId))
        } else {
            startActivityForResult(
                Intent(this, ContentActivity::class.java)
                    .putExtra("PARAM_FOLDER_ID", -1)
                    .putExtra("PARAM_BATCH_CODE", courseDetailBatchModel.batchCode)
                    .putExtra("PARAM_IS_PURCHASED", false)
                    .putExtra("PARAM_AMOUNT", totalPayableAmount)
                    .putExtra("PARAM_TITLE", courseDetailBatchModel.name)
                    .putExtra("PARAM_DISPLAY_AMOUNT", discountedPrice)
                    .putExtra("PARAM_COURSE_ID",courseId),
                6008
            )
        }
    }

    override fun onPermissionsRequested2(requestCode: Int, granted: Boolean) {
        // Any outcome other than a denied code-69 request replays the receipt link's click, which
        // re-enters downloadReceipt through the listener set in showCourseDetails.
        if (requestCode == 69 && !granted) showToast(getString(R.string.storage_permission_required_for_download))
        else binding.tvDownloadReceipt.performClick()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // A successful payment needs a payment id before verification; the amount falls back to 0
        // when the result intent or extra is missing.
        if(requestCode == 6009 && resultCode == Activity.RESULT_OK) {
            val razorpayPaymentId = intent?.getStringExtra("PARAM_RAZORPAY_ID")
            val amount = intent?.getLongExtra("PARAM_AMOUNT", 0L)?:0L
            if(razorpayPaymentId != null)
            presenter.verifyPayment(courseId, razorpayPaymentId, amount)
            else showToastRes(R.string.error_occurred)
        } else if (requestCode == 6008 && resultCode == Activity.RESULT_OK) {
            startActivity(Intent(this, CourseDetailActivity::class.java)
                    .putExtra("PARAM_COURSE_ID", courseId)
                    .putExtra("PARAM_COURSE_PURCHASED",true))
            finish()
        }
    }

    override fun onBackPressed() {

        // When this screen is the only one in its task, e.g. opened from a link, back leads to the
        // login landing instead of leaving the app.
        if (isTaskRoot) {
            startActivity(Intent(this, LoginLandingActivity::class.java))
            finish()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The binding must exist before setupViews, and the presenter must be injected before the
        // intent checks below call it.
        binding = ActivityCourseDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupPresenter()
        setupViews()

        // View intents carry the id in the URI, e.g. a path /a/b/42 gives segments [a, b, 42] and
        // courseId 42; a missing or non-numeric segment gives −1.
        if (intent.action != null && intent.action == Intent.ACTION_VIEW) {

            // Deep link: the course id is the third path segment
            courseId = intent?.data?.pathSegments?.getOrNull(2)?.toIntOrNull() ?: -1

            // A bad id or a logged-out user is sent to the login landing. With id −1 the check
            // below then also shows a toast and finishes.
            if (courseId == -1 || !presenter.isUserLoggedIn()) {
                startActivity(Intent(this, LoginLandingActivity::class.java))
                finish()
            }
        } else if (intent.hasExtra("PARAM_COURSE_ID"))
            courseId = intent.getIntExtra("PARAM_COURSE_ID", -1)
        else if (intent.hasExtra("PARAM_DEEPLINK")) // a link: the course id is its paramOne
            // A deeplink model without a numeric paramOne leaves courseId at −1.
            courseId = (intent.getParcelableExtra<DeeplinkModel>("PARAM_DEEPLINK"))?.paramOne?.toIntOrNull() ?: -1

        if (courseId == -1) {
            showToastRes(R.string.error_loading_try_again)
            finish()
        } else presenter.getCourseDetail(courseId)
    }

    override fun onDestroy() {
        // Detaching before super.onDestroy stops the presenter from calling back into a dying
        // view.
        presenter.detach()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow behaves exactly like back, including the task-root redirect.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)

    }
}

/*
 * Shows one kind of fee instalments (due, upcoming or paid, picked by an intent extra) in a list,
 * and opens a bottom sheet with details and actions when a row is tapped. onCreate reads the
 * extras and asks the presenter to load payments. onPaymentsLoaded then picks the matching list
 * from the response and appends it to the adapter. Each tap rebuilds a dialog and rebinds the
 * shared view fields, so the matching populate method must run right after its create method.
 * Actions that open another screen for a result, and the EMI full-fee path, end with this screen
 * returning RESULT_OK and finishing.
 */
package co.valmera.app.ui.common.userprofile.paymentsfragment.paymentslisting

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import co.valmera.app.R
import co.valmera.app.data.model.payments.feerecord.FeeRecord
import co.valmera.app.data.model.payments.transactions.FeeTransaction
import co.valmera.app.data.model.studentprofile.payments.PaymentsResponseModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.student.payfee.PayFeeActivity
import co.valmera.app.ui.tutor.feemanagement.downloadreceipt.DownloadPaymentReceiptService
import co.valmera.app.ui.tutor.feemanagement.feerecord.installments.PaymentsInstallmentsActivity
import co.valmera.app.ui.tutor.feemanagement.recordpayment.RecordPaymentActivity

import com.google.android.material.bottomsheet.BottomSheetDialog

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale
import java.util.TimeZone

import javax.inject.Inject

import mvp.MvpPresenter
import mvp.MvpView

import constants.AppConstants
import utils.CurrencyFormatter
import helpers.DateFormatter
import utils.DateUtils2

import databinding.ActivityPaymentsListingBinding

/**
 * Acts as the presenter's view: the presenter calls back into onPaymentsLoaded with the loaded
 * data and into onNoData when nothing comes back.
 */
class PaymentsListingActivity : BaseActivity(), MvpView {

    /**
     * Set when the EMI full-fee row is tapped. The next onResume then sets RESULT_OK and finishes
     * this screen.
     */
    private var shouldFinishOnResume = false
    /**
     * Built in onCreate with the same pattern the sheets format with, in GMT. Only
     * populateUpcomingSheet uses it, to parse dueDate for the relative date text.
     */
    private var dateFormat: SimpleDateFormat? = null
    private lateinit var binding: ActivityPaymentsListingBinding

    @Inject
    lateinit var presenter: MvpPresenter<MvpView>

    /**
     * Created in setupRecyclerView. It must exist before onPaymentsLoaded runs, because that
     * method appends to adapter.instalments.
     */
    lateinit var adapter: InstalmentAdapter

    /**
     * Both sheets are replaced with a new dialog on every tap rather than reused.
     */
    private var unpaidBottomSheet: BottomSheetDialog? = null
    private var paidBottomSheet: BottomSheetDialog? = null
    /**
     * Holds the list last shown. When the response lacks the matching list, the previous value is
     * kept, and at first that is an empty list.
     */
    private var transactions = ArrayList<FeeTransaction>(0)
    /**
     * Chooses the list that onPaymentsLoaded reads: "due", "upcoming" or "paid". Any other value
     * leaves transactions unchanged.
     */
    private var instalmentsType = "due"
    /**
     * Stays -1 when the extra is missing or was put as null. It is passed to
     * presenter.loadPayments together with categoryId.
     */
    private var userId = -1
    private var categoryId = -1

    /**
     * These view fields are shared by both sheet layouts, and each create method points them at
     * the views it just inflated. A populate method therefore writes into whichever sheet was
     * created last.
     */
    private var tvName: TextView? = null
    private var llEdit: View? = null
    private var tvInstallment: TextView? = null
    private var tvDate: TextView? = null
    private var tvAmount: TextView? = null
    private var tvDueDate: TextView? = null
    private var tvNotes: TextView? = null
    private var tvRecordPayment: TextView? = null
    private var tvSendReminder: TextView? = null
    private var tvPayFees: TextView? = null
    private var llPayFeesWithEzCred: LinearLayout? = null

    /**
     * Only createPaidSheet assigns these four fields.
     */
    private var tvPaymentMode: TextView? = null
    private var tvReceiptDate: TextView? = null
    private var tvDownloadReceipt: TextView? = null
    private var tvViewRecord: TextView? = null

    companion object {

        /**
         * userId and categoryId are nullable, so they are stored as boxed values. A null id
         * reaches onCreate's getIntExtra as the -1 default.
         */
        fun createIntent(
            context: Context,
            position: Int,
            title: String,
            instalmentsConstants: String,
            userId: Int?,
            categoryId: Int?
        ): Intent {
            val intent = Intent(context, PaymentsListingActivity::class.java)
            intent.putExtra("EXTRA_POSITION", position)
            intent.putExtra("EXTRA_TITLE", title)
            intent.putExtra("PARAM_USER_ID", userId)
            intent.putExtra("PARAM_CATEGORY_ID", categoryId)
            intent.putExtra("EXTRA_INSTALMENTS", instalmentsConstants)
            return intent
        }
    }


    private fun setupRecyclerView() {
        // A missing EXTRA_POSITION is passed to the adapter as -1.
        adapter = InstalmentAdapter(intent.getIntExtra("EXTRA_POSITION", -1))
        adapter.setOnInstalmentClickListener(object : InstalmentAdapter.OnInstalmentClickListener {
            override fun onInstalmentClick(feeTransaction: FeeTransaction) {
                try {
                    // Branch order matters. A paid instalment always gets the paid sheet, whatever
                    // the role. An unpaid one gets the tutor's upcoming sheet (edit, record,
                    // remind) when presenter.isTutor() is true, and otherwise gets the due sheet
                    // with the pay actions.
                    when {
                        feeTransaction.isPaid == AppConstants.YesNo.YES.value -> {
                            createPaidSheet()
                            populatePaidSheet(feeTransaction)
                            paidBottomSheet?.show()
                        }
                        presenter.isTutor() -> {
                            createUnpaidSheet()
                            populateUpcomingSheet(feeTransaction)
                            unpaidBottomSheet?.show()
                        }
                        else -> {
                            createUnpaidSheet()
                            populateDueSheet(feeTransaction)
                            unpaidBottomSheet?.show()
                        }
                    }
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
            }
        })
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter
    }

    private fun setupDependencies() {
        // Injection has to happen first, because presenter is lateinit and attachView would throw
        // on an uninjected field.
        activityComponent.inject(this)
        presenter.attachView(this)
    }

    private fun createPaidSheet() {
        paidBottomSheet = BottomSheetDialog(this@PaymentsListingActivity)
        // Inflated with no parent because the dialog becomes the parent through setContentView.
        val view =
            layoutInflater
                .inflate(R.layout.layout_bottom_sheet_paid_details, null)
        tvName = view.findViewById(R.id.tv_name)
        tvInstallment = view.findViewById(R.id.tv_installment)
        tvPaymentMode = view.findViewById(R.id.tv_payment_mode)
        tvAmount = view.findViewById(R.id.tv_amount)
        tvReceiptDate = view.findViewById(R.id.tv_receipt_date)
        tvNotes = view.findViewById(R.id.tv_notes)
        tvDownloadReceipt = view.findViewById(R.id.tv_download_receipt)
        tvViewRecord = view.findViewById(R.id.tv_view_record)
        paidBottomSheet?.setContentView(view)
    }

    private fun createUnpaidSheet() {
        unpaidBottomSheet = BottomSheetDialog(this@PaymentsListingActivity)
        val view =
            layoutInflater
                .inflate(R.layout.layout_bottom_sheet_unpaid_upcoming_details, null)
        tvName = view.findViewById(R.id.tv_name)
        llEdit = view.findViewById(R.id.ll_edit)
        tvInstallment = view.findViewById(R.id.tv_installment)
        tvDate = view.findViewById(R.id.tv_date)
        tvAmount = view.findViewById(R.id.tv_amount)
        tvDueDate = view.findViewById(R.id.tv_due_date)
        tvNotes = view.findViewById(R.id.tv_notes)
        tvRecordPayment = view.findViewById(R.id.tv_record_payment)
        tvSendReminder = view.findViewById(R.id.tv_send_reminder)
        tvPayFees = view.findViewById(R.id.tv_pay_fees)
        llPayFeesWithEzCred = view.findViewById(R.id.ll_pay_fees_with_ez_cred)
        unpaidBottomSheet?.setContentView(view)
    }

    /**
     * Three outcomes. An empty receiptUrl shows a message. With the storage permission granted, a
     * service is started with the URL wrapped in a bundle and a toast is shown. Without the
     * permission, permissions are requested with request code 3 and no download starts in this
     * call.
     */
    fun downloadReceipt(transaction: FeeTransaction) {
        if (!TextUtils.isEmpty(transaction.receiptUrl)) {
            if (isPermissionGranted("android.permission.WRITE_EXTERNAL_STORAGE")) {
                val intent =
                    Intent(this@PaymentsListingActivity, DownloadPaymentReceiptService::class.java)
                val bundle = Bundle()
                bundle.putString("param_download_url", transaction.receiptUrl)
                intent.putExtra("param_bundle", bundle)
                startService(intent)
                showToastRes(R.string.receipt_being_downloaded_check_notification)
            } else {
                requestPermissionsLegacy(
                    3,
                    *presenter.getPermissionItems(
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                    )
                )
            }
        } else {
            showMessageRes(R.string.receipt_not_available_currently)
        }
    }

    /**
     * The student view shows the transaction name and the instalment number. The tutor view shows
     * the student's name and combines the transaction name with the number.
     */
    private fun populatePaidSheet(transaction: FeeTransaction) {
        if (!presenter.isTutor()) {
            tvName?.text = transaction.transactionName
            tvInstallment?.text = String.format(
                Locale.getDefault(),
                getString(R.string.installment_number),
                transaction.instalmentNumber
            )
        } else {
            tvName?.text = transaction.student.name
            tvInstallment?.text = String.format(
                Locale.getDefault(),
                getString(R.string.installment_name_number),
                transaction.transactionName,
                transaction.instalmentNumber
            )
        }

        tvPaymentMode?.text = String.format(
            Locale.getDefault(),
            getString(R.string.paid_by_paymentmode),
            transaction.paymentMode
        )
        // The amount is discountedAmount adjusted by getAmountWithTax using this transaction's own
        // taxType and taxValue, then formatted as currency.
        tvAmount?.text =
            CurrencyFormatter.getInstance().formatAmount(
                DateFormatter.getAmountWithTax(
                    transaction.discountedAmount,
                    transaction.taxType,
                    transaction.taxValue
                ).toString()
            )
        // receiptDate must match the ISO-style pattern with a literal Z so it can be reformatted
        // to OUTPUT_DATE_FORMAT.
        tvReceiptDate?.text = DateUtils2.DateTimeFormatter.formatDate(
            transaction.receiptDate,
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            DateUtils2.OUTPUT_DATE_FORMAT
        )

        if (!TextUtils.isEmpty(transaction.remarks)) {
            tvNotes?.visibility = View.VISIBLE
            tvNotes?.text = String.format(
                Locale.getDefault(),
                "%s%s",
                getString(R.string.notes_with_colon),
                transaction.remarks
            )
        } else {
            tvNotes?.visibility = View.GONE
        }

        // Both roles take the same download path. The sheet is dismissed whether or not the
        // download started.
        tvDownloadReceipt?.setOnClickListener {
            if (presenter.isTutor()) {
                downloadReceipt(transaction)
            } else {
                downloadReceipt(transaction)
            }
            paidBottomSheet?.dismiss()
        }

        // View record is shown only to tutors.
        if (!presenter.isTutor()) {
            tvViewRecord?.visibility = View.GONE
        } else {
            tvViewRecord?.visibility = View.VISIBLE
            tvViewRecord?.setOnClickListener {
                // The FeeRecord passed on carries only userFeeId as its id. Request code 13222
                // makes onActivityResult close this screen when that activity returns.
                val record = FeeRecord()
                record.setId(transaction.userFeeId)
                val intent = Intent(this, PaymentsInstallmentsActivity::class.java)
                intent.putExtra("param_fee_record", record)
                startActivityForResult(intent, 13222)
                paidBottomSheet?.dismiss()
            }
        }
    }

    override fun onPaymentsLoaded(data: PaymentsResponseModel.Data.ResponseData?) {
        // For example, with instalmentsType "paid" and a response whose paidInstalments is null,
        // transactions keeps its previous contents. A null data argument behaves the same way.
        transactions = when (instalmentsType) {
            "due" -> {
                data?.instalmentData?.dueInstalments ?: transactions
            }
            "upcoming" -> {
                data?.instalmentData?.upcomingInstalments ?: transactions
            }
            "paid" -> {
                data?.instalmentData?.paidInstalments ?: transactions
            }
            else -> {
                transactions
            }
        }
        // Items are appended without clearing the adapter, so each call adds its items after those
        // already listed.
        adapter.instalments.addAll(transactions)
        adapter.notifyDataSetChanged()
    }

    /**
     * Fills the unpaid layout for a non-tutor. The relative date and all tutor actions are hidden,
     * and only the pay options stay.
     */
    private fun populateDueSheet(transaction: FeeTransaction) {
        tvName?.text = transaction.transactionName
        tvInstallment?.text = String.format(
            Locale.getDefault(),
            getString(R.string.installment_number),
            transaction.instalmentNumber
        )
        tvDate?.visibility = View.GONE
        tvAmount?.text = CurrencyFormatter.getInstance().formatAmount(
            DateFormatter.getAmountWithTax(
                transaction.discountedAmount,
                transaction.taxType,
                transaction.taxValue
            ).toString()
        )
        tvDueDate?.text = DateUtils2.DateTimeFormatter.formatDate(
            transaction.dueDate,
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            DateUtils2.OUTPUT_DATE_FORMAT
        )

        if (!TextUtils.isEmpty(transaction.remarks)) {
            tvNotes?.visibility = View.VISIBLE
            tvNotes?.text = String.format(
                Locale.getDefault(),
                "%s%s",
                getString(R.string.notes_with_colon),
                transaction.remarks
            )
        } else {
            tvNotes?.visibility = View.GONE
        }

        llEdit?.visibility = View.GONE
        tvRecordPayment?.visibility = View.GONE
        tvSendReminder?.visibility = View.GONE
        // The default label is set before the EMI check, so a later check can override it.
        tvPayFees?.text = getString(R.string.pay_fees)

        // When EMI is active, the main button becomes the full-fee label and the EMI row appears.
        // Tapping the row dismisses the sheet and sets shouldFinishOnResume before the active
        // check, then asks the presenter to pay only for an active instalment.
        if (transaction.ezEMIActive == AppConstants.YesNo.YES.value) {
            tvPayFees?.text = getString(R.string.pay_full_fees)
            llPayFeesWithEzCred?.visibility = View.VISIBLE
            llPayFeesWithEzCred?.setOnClickListener {
                unpaidBottomSheet?.dismiss()
                shouldFinishOnResume = true
                if (transaction.isActive == AppConstants.YesNo.YES.value) {
                    presenter.payFullFees(transaction.getId())
                } else {
                    showMessageRes(R.string.you_can_pay_fees_active_instalments_only)
                }
            }
        } else {
            llPayFeesWithEzCred?.visibility = View.GONE
        }

        tvPayFees?.visibility = View.VISIBLE
        // Only an active instalment opens PayFeeActivity, and it does so with a one-item list.
        // Request code 776 makes this screen finish when that activity returns. The sheet is
        // dismissed in both cases.
        tvPayFees?.setOnClickListener {
            if (transaction.isActive == AppConstants.YesNo.YES.value) {
                val intent = Intent(this, PayFeeActivity::class.java)
                val list = ArrayList<FeeTransaction>()
                list.add(transaction)
                intent.putParcelableArrayListExtra("PARAM_TRANSACTIONS", list)
                startActivityForResult(intent, 776)
            } else {
                showMessageRes(R.string.you_can_pay_fees_active_instalments_only)
            }
            unpaidBottomSheet?.dismiss()
        }
    }

    /**
     * Fills the unpaid layout for a tutor. Edit, record and remind are wired here, and the pay
     * button is hidden at the end.
     */
    private fun populateUpcomingSheet(transaction: FeeTransaction) {
        tvName?.text = transaction.student.name
        tvInstallment?.text = String.format(
            Locale.getDefault(),
            getString(R.string.installment_name_number),
            transaction.transactionName,
            transaction.instalmentNumber
        )
        // dueDate is parsed in GMT and shown relative to now with day resolution, so a due date
        // three days ahead reads roughly as "in 3 days". A date that does not fit the pattern
        // throws a ParseException, which the click handler catches.
        tvDate?.text = DateUtils.getRelativeTimeSpanString(
            dateFormat?.parse(transaction.dueDate)!!.time,
            System.currentTimeMillis(),
            DateUtils.DAY_IN_MILLIS
        )
        // The tax value comes from presenter.getTaxValue(), not from the transaction as it does in
        // the paid and due sheets.
        tvAmount?.text = CurrencyFormatter.getInstance().formatAmount(
            DateFormatter.getAmountWithTax(
                transaction.discountedAmount,
                transaction.taxType,
                presenter.getTaxValue()
            ).toString()
        )
        tvDueDate?.text = DateUtils2.DateTimeFormatter.formatDate(
            transaction.dueDate,
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            DateUtils2.OUTPUT_DATE_FORMAT
        )

        if (!TextUtils.isEmpty(transaction.remarks)) {
            tvNotes?.visibility = View.VISIBLE
            tvNotes?.text = String.format(
                Locale.getDefault(),
                "%s%s",
                getString(R.string.notes_with_colon),
                transaction.remarks
            )
        } else {
            tvNotes?.visibility = View.GONE
        }

        // Edit opens the same instalments screen as View record, with request code 13222.
        llEdit?.setOnClickListener {
            val record = FeeRecord()
            record.setId(transaction.userFeeId)
            val intent = Intent(this, PaymentsInstallmentsActivity::class.java)
            intent.putExtra("param_fee_record", record)
            startActivityForResult(intent, 13222)
            unpaidBottomSheet?.dismiss()
        }

        // Recording a payment is allowed only for an active instalment and uses request code 4521.
        // Otherwise a message asks to activate the instalment first.
        tvRecordPayment?.setOnClickListener {
            if (transaction.isActive == AppConstants.YesNo.YES.value) {
                val intent = Intent(this, RecordPaymentActivity::class.java)
                intent.putExtra("param_fee_transaction", transaction)
                startActivityForResult(intent, 4521)
            } else {
                showMessageRes(R.string.make_instalment_active_first)
            }
            unpaidBottomSheet?.dismiss()
        }

        // A reminder is sent only for an active instalment. It uses the fee id, the transaction id
        // and the presenter's current user id.
        tvSendReminder?.setOnClickListener {
            if (transaction.isActive == AppConstants.YesNo.YES.value) {
                presenter.sendReminder(
                    transaction.userFeeId,
                    transaction.getId(),
                    presenter.getUserId()
                )
            } else {
                showMessageRes(R.string.make_instalment_active_first)
            }
            unpaidBottomSheet?.dismiss()
        }

        tvPayFees?.visibility = View.GONE

    }

    /**
     * For codes 776, 991, 4521 and 13222 this screen returns RESULT_OK and finishes whatever
     * resultCode came back, so backing out of PayFeeActivity still closes it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 776 || requestCode == 991 || requestCode == 4521 || requestCode == 13222) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /**
     * Setup order: bind the layout, inject before any presenter call, set the toolbar, read
     * extras, request the data, then build dateFormat and the list.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPaymentsListingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupDependencies()
        setSupportActionBar(binding.toolbar)
        // The title and the up arrow are set only when a title extra was passed.
        if (intent.hasExtra("EXTRA_TITLE")) {
            supportActionBar?.title = intent.getStringExtra("EXTRA_TITLE")
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        if (intent.hasExtra("EXTRA_INSTALMENTS")) {
            // An extra that is present but null falls back to "due".
            instalmentsType = intent.getStringExtra("EXTRA_INSTALMENTS") ?: "due"
        }
        userId = intent.getIntExtra("PARAM_USER_ID", -1)
        categoryId = intent.getIntExtra("PARAM_CATEGORY_ID", -1)
        presenter.loadPayments(userId, categoryId)
        dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
        // GMT is used so that times carrying the literal Z are read as UTC.
        dateFormat?.timeZone = TimeZone.getTimeZone("GMT")
        setupRecyclerView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow behaves the same as the back button.
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Nothing happens on no data, so the list simply stays empty.
     */
    override fun onNoData() {

    }

    override fun onResume() {
        super.onResume()
        // This flag is only set by the EMI row, so this branch runs when the user comes back from
        // that flow.
        if (shouldFinishOnResume) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

}

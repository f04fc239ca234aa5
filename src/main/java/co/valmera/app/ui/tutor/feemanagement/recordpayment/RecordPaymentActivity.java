/*
 * Records a payment against the fee transaction passed in the launching intent. onCreate injects
 * the presenter and hands it the transaction and a receipt calendar set to now, and initViews then
 * fills the screen. The presenter holds the state the screen reads and writes: the transaction,
 * receipt calendar, payment mode, remarks and tax percent. Tapping Done copies the form into that
 * state before asking the presenter to record the payment. onPaymentRecorded returns RESULT_OK and
 * closes the screen.
 */
package co.valmera.app.ui.tutor.feemanagement.recordpayment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.Toolbar;

import co.valmera.app.R;
import co.valmera.app.ui.base.BaseActivity;

import recordpayment.MvpPresenter;
import recordpayment.RecordPaymentView;

import java.util.ArrayList;
import java.util.Calendar;

import javax.inject.Inject;

import utils.ViewUtils;
import constants.AppConstants;
import utils.CurrencyFormatter;
import helpers.DateFormatter;
import utils.DateUtils2;

import pickers.DatePickerFragment;

import databinding.RecordPaymentBinding;

public class RecordPaymentActivity extends BaseActivity implements RecordPaymentView, View.OnClickListener {
    @Inject
    public MvpPresenter<RecordPaymentView> presenter;

    public RecordPaymentBinding binding;

    /**
     * The order of this list sets the spinner positions, and onItemSelected turns a position back
     * into a mode through the same list instance held by setupPaymentModeSpinner, so names and
     * positions stay aligned.
     */
    public final ArrayList<String> getPaymentModeNames() {
        ArrayList<String> paymentModes = new ArrayList<>();
        paymentModes.add(AppConstants.PaymentMode.CASH.getName());
        paymentModes.add(AppConstants.PaymentMode.CARD.getName());
        paymentModes.add(AppConstants.PaymentMode.CHEQUE.getName());
        paymentModes.add(AppConstants.PaymentMode.DD.getName());
        paymentModes.add(AppConstants.PaymentMode.OTHERS.getName());

        return paymentModes;
    }

    public final String getPayableAmountText() {
        CurrencyFormatter formatter = CurrencyFormatter.Companion.getInstance();
        String final_amount;

        // When fees exclude tax, tax is added on top of the discounted amount. For example, 1000
        // at 18 percent gives a tax of 180 and shows 1180. Otherwise the discounted amount is
        // shown unchanged.
        if (presenter.getTransaction().getTaxType() == AppConstants.TaxType.FEES_EXCLUDING_TAX.getValue()) {

            final double tax = presenter.getTaxPercent() * presenter.getTransaction().getDiscountedAmount() / 100.0;
            double amount = presenter.getTransaction().getDiscountedAmount() + tax;
            final_amount = formatter.format(String.valueOf(amount));

        } else
            final_amount = formatter.format(String.valueOf(presenter.getTransaction().getDiscountedAmount()));

        return final_amount;
    }

    /**
     * Receives the same year, month and day fields that showDatePicker read from the calendar, so
     * the month follows Calendar's numbering. It changes the presenter's calendar in place and
     * then refreshes the label.
     */
    private void setReceiptDate(int year, int month, int day) {
        presenter.getReceiptCalendar().set(Calendar.YEAR, year);
        presenter.getReceiptCalendar().set(Calendar.MONTH, month);
        presenter.getReceiptCalendar().set(Calendar.DAY_OF_MONTH, day);
        updateReceiptDateText();
    }

    /**
     * Binds the amount, which needs the presenter's tax percent, and the payment-mode spinner.
     * initViews calls it only when that percent is not -1.
     */
    @Override
    public void onLoadingStarted() {
        bindFeeDetails();
        setupPaymentModeSpinner();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding=RecordPaymentBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Must run before setTransaction below, or the injected presenter would still be null
        // there.
        injectDependencies();

        // The transaction arrives under this extra key, and the screen cannot work without it.
        if (getIntent() == null || getIntent().getParcelableExtra("param_fee_transaction") == null) {
            // no fee transaction in the intent, show error and close the activity
            showToast(getString(R.string.eror_recording_payment));
            finish();
            return;

        }
        presenter.setTransaction(getIntent().getParcelableExtra("param_fee_transaction"));
        // The receipt date defaults to today. The date picker and the receipt label both read this
        // calendar, so it must be set before initViews.
        presenter.setReceiptCalendar(Calendar.getInstance());
        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Check if the selected item is back arrow then finish the activity.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPaymentRecorded(boolean success, boolean sendInvoice) {
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_receipt_date:
                showDatePicker();
                break;
            case R.id.b_done:
                savePayment();
                break;
            case R.id.tv_select_payment_mode:
                openPaymentModePicker();
                break;
        }
    }

    @Override
    public void onEmptyAction() {
        finish();
    }

    /**
     * Blank remarks are stored as null rather than an empty string. The remarks and both checkbox
     * states are written into the presenter before recordPayment, which reads them from there.
     */
    public void savePayment() {
        if (!TextUtils.isEmpty(binding.etRemarks.getText())) {
            presenter.setRemarks(String.valueOf(binding.etRemarks.getText()));
        } else {
            presenter.setRemarks(null);
        }
        presenter.getTransaction().setSendSMS(binding.cbSendSms.isChecked());
        presenter.getTransaction().setSendInvoice(binding.cbSendInvoice.isChecked());
        presenter.recordPayment(presenter.getTutorId());
    }

    public void showDatePicker() {
        DatePickerFragment datePickerFragment = new DatePickerFragment();
        datePickerFragment.setDate(presenter.getReceiptCalendar().get(Calendar.YEAR), presenter.getReceiptCalendar().get(Calendar.MONTH), presenter.getReceiptCalendar().get(Calendar.DAY_OF_MONTH));
        datePickerFragment.setMinDate(0);
        // The picker reports the chosen date back through setReceiptDate, which updates the shared
        // calendar and the label.
        datePickerFragment.setOnDateSetListener(this::setReceiptDate);
        datePickerFragment.show(getSupportFragmentManager(), DatePickerFragment.TAG);
    }

    public void openPaymentModePicker() {
        // Opens the spinner's list from the visible label. The choice comes back through
        // onItemSelected.
        binding.spinnerPaymentMode.performClick();
    }

    public final void clearRemarksFocus() {
        binding.etRemarks.clearFocus();
        hideKeyboard();
    }

    public final void bindFeeDetails() {

        binding.tvAmount.setText(getPayableAmountText());

        // The stored due date is an ISO-8601 UTC string with milliseconds, and it is reformatted
        // to the display pattern.
        binding.tvDueDate.setText(DateUtils2.DateTimeFormatter.convert(presenter.getTransaction().getDueDate(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", DateUtils2.DISPLAY_PATTERN));
        // Existing transaction remarks prefill the field only when they are non-empty.
        if (!TextUtils.isEmpty(presenter.getTransaction().getRemarks())) {
            binding.etRemarks.setText(presenter.getTransaction().getRemarks());
        }
        updateReceiptDateText();
    }

    public final void updateReceiptDateText() {
        binding.tvReceiptDate.setText(DateFormatter.format(presenter.getReceiptCalendar().getTime(), DateUtils2.DISPLAY_PATTERN));
    }

    public final void bindClickListeners() {
        binding.tvReceiptDate.setOnClickListener(this);
        binding.tvSelectPaymentMode.setOnClickListener(this);
        binding.bDone.setOnClickListener(this);
    }

    public final void injectDependencies() {
        getActivityComponent().inject(this);
        presenter.attachView(this);
    }

    public final void setupPaymentModeSpinner() {
        ArrayList<String> paymentModeNames = getPaymentModeNames();
        ArrayAdapter<String> paymentModeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, paymentModeNames);
        binding.spinnerPaymentMode.setAdapter(paymentModeAdapter);
        binding.spinnerPaymentMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // A Spinner also reports its initial selection, so the first mode in the list
                // becomes the presenter's payment mode without any user action.
                clearRemarksFocus();
                // Turns the display name back into its enum through valueOfName, and then labels
                // the text view from the stored mode.
                presenter.setPaymentMode(AppConstants.PaymentMode.valueOfName(paymentModeNames.get(position)));
                binding.tvSelectPaymentMode.setText(presenter.getPaymentMode().getName());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    public final void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.layout_bottom_sheet_unpaid_upcoming_details_tv_record_payment_text);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public final void initViews() {
        setupToolbar();
        binding.cbSendSms.setChecked(ViewUtils.toBoolean(presenter.getPrefs().getSmsSetting()));
        // -1 marks the tax percent as unset. In that case the fee details and spinner are not
        // bound here.
        if (presenter.getTaxPercent()!= -1)
            onLoadingStarted();
        // Click listeners are attached whether or not the fee details were bound.
        bindClickListeners();
    }
}

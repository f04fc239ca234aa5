/*
 * Creates a new fee instalment, or edits one passed in, from an amount, due date, active status
 * and remarks. The tax and total are previewed as the amount is typed. onCreate reads the tax
 * type, tax rate, date of joining and EzEMI flag from the launching intent, and finishes at once
 * if a required extra is missing. The presence of an instalment extra switches the screen to edit
 * mode. Saving validates the form, writes the values into the instalment and returns it to the
 * caller, with a different result code for edit than for add, plus the list position when editing.
 */
package co.valmera.app.ui.tutor.feemanagement.feerecord.installments.addedit;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.Toolbar;

import co.valmera.app.R;
import co.valmera.app.data.model.payments.feerecord.FeeRecordInstalment;
import co.valmera.app.ui.base.BaseActivity;

import java.util.Calendar;
import java.util.Locale;

import constants.AppConstants;
import constants.AppConstants.ActiveStatus;
import helpers.DateFormatter;
import utils.DateUtils2;

import pickers.DatePickerFragment;

import databinding.AddEditInstalmentBinding;

public class AddEditInstallmentActivity extends BaseActivity {

    public AddEditInstalmentBinding binding;
    /**
     * dueDate starts at the current time in initViews, and the picker changes only year, month and
     * day, so a new instalment keeps the time of day at which the form opened. dojCalendar is the
     * earliest date the picker allows.
     */
    public Calendar dueDate, dojCalendar;
    public boolean isEditMode;
    public FeeRecordInstalment instalment;
    public AppConstants.TaxType taxType;
    /**
     * Stays NO unless the intent supplies the flag; only the value 1 turns on the EzEMI
     * minimum-amount check when saving.
     */
    public int ezEmiAvailable = AppConstants.YesNo.NO.getValue();

    public float taxRate;
    public String dateOfJoining;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = AddEditInstalmentBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // A missing float extra reads as the default -1, which this check treats as absent, just
        // as it does a missing tax type or date of joining.
        if (getIntent() == null
            || getIntent().getSerializableExtra("param_tax_type") == null
            || (int) getIntent().getFloatExtra("param_tax_amount", -1) == -1
            || getIntent().getStringExtra("param_fee_record_doj") == null) {
            showMessageRes(R.string.error);
            finish();
        } else {
            taxType = (AppConstants.TaxType) getIntent().getSerializableExtra("param_tax_type");
            taxRate = getIntent().getFloatExtra("param_tax_amount", -1);
            dateOfJoining = getIntent().getStringExtra("param_fee_record_doj");
            ezEmiAvailable = getIntent().getIntExtra("PARAM_IS_EZ_EMI_AVAILABLE", AppConstants.YesNo.NO.getValue());

            // An instalment extra means edit mode, and that parcelled instalment is the object the
            // save step updates and returns.
            if (getIntent().getParcelableExtra("param_instalment") != null) {
                //edit
                instalment = getIntent().getParcelableExtra("param_instalment");
                isEditMode = true;
            } else {
                //add
                instalment = null;
                isEditMode = false;
            }

            prepareState();
            initViews();
        }
    }

    public final void prepareState() {
    }

    public final void initViews() {
        setupToolbar();
        // Order matters here. dueDate is set before populateForm, which replaces it in edit mode.
        // The watcher is added before populateForm, so setting the amount while editing fires it
        // and fills the tax preview.
        this.dueDate = Calendar.getInstance();
        setupStatusSpinner();
        parseDateOfJoining();
        this.binding.etAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String amountText = String.valueOf(editable);
                // An empty field resets both previews to 0. Text that fails to parse, such as ".",
                // is printed and leaves the previews as they were.
                if (TextUtils.isEmpty(amountText)) {
                    binding.tvTaxAmount.setText("0");
                    binding.tvTotalAmount.setText("0");
                } else {
                    try {
                        double amount = Double.parseDouble(amountText);
                        updateTaxViews(amount);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        populateForm();
        setClickListeners();
    }

    /**
     * For example, amount 1000 at rate 18 under FEES_EXCLUDING_TAX shows 180.00 tax and 1180.00
     * total. The format uses the default locale, so the decimal separator can be a comma.
     */
    public final void updateTaxViews(double amount) {
        if (taxType == AppConstants.TaxType.NO_TAX) {
            binding.tvTaxType.setText(AppConstants.TaxType.NO_TAX.getName());
            binding.tvTaxAmount.setText("0");
            binding.tvTotalAmount.setText(String.format(Locale.getDefault(), "%.2f", amount));
        } else if (taxType == AppConstants.TaxType.FEES_INCLUDING_TAX) {
            binding.tvTaxType.setText(AppConstants.TaxType.FEES_INCLUDING_TAX.getName());
            binding.tvTaxAmount.setText(R.string.taxes_included);
            binding.tvTotalAmount.setText(String.format(Locale.getDefault(), "%.2f", amount));
        } else if (taxType == AppConstants.TaxType.FEES_EXCLUDING_TAX) {
            binding.tvTaxType.setText(AppConstants.TaxType.FEES_EXCLUDING_TAX.getName());
            double taxAmount = amount * taxRate / 100;
            binding.tvTaxAmount.setText(String.format(Locale.getDefault(), "%.2f", taxAmount));
            binding.tvTotalAmount.setText(String.format(Locale.getDefault(), "%.2f", amount + taxAmount));
        }
    }

    public final void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close_cross);
        setSupportActionBar(toolbar);
        // The action bar exists at this point because the toolbar was installed just above.
        getSupportActionBar().setTitle(R.string.instalments);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public final void setupStatusSpinner() {
        // Items appear in ActiveStatus declaration order; populateForm selects an item by the
        // status's getIndex.
        ArrayAdapter<AppConstants.ActiveStatus> spinnerAdapter = new ArrayAdapter<AppConstants.ActiveStatus>(this, android.R.layout.simple_spinner_dropdown_item, AppConstants.ActiveStatus.values());
        binding.spinnerStatus.setAdapter(spinnerAdapter);
        binding.spinnerStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                hideKeyboard();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                hideKeyboard();
            }
        });
    }

    public final void parseDateOfJoining() {
        // Must run before any call to showDatePicker, which reads dojCalendar for the minimum
        // date.
        this.dojCalendar = DateUtils2.DateTimeFormatter.parseToCalendar(dateOfJoining, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    }

    public final void setClickListeners() {
        this.binding.tvDueDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });
        this.binding.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSaveClicked();
            }
        });
    }

    public void onSaveClicked() {
        // In add mode the due date label stays empty until a date is picked, so a save always
        // carries a chosen or loaded date.
        if (TextUtils.isEmpty(this.binding.etAmount.getText())) {
            showMessage(getString(R.string.enter_exclamation));
        } else if (TextUtils.isEmpty(this.binding.tvDueDate.getText())) {
            showMessage(getString(R.string.select_date_exclamation));
        } else {
            if (!this.isEditMode) {
                // A new instalment gets excludeDiscount set to true; in edit mode the received
                // instance is updated in place.
                this.instalment = new FeeRecordInstalment();
                this.instalment.setExcludeDiscount(true);
            }
            // Non-numeric text such as "." is rejected here, because only emptiness is checked
            // above.
            double amountValue;
            try {
                amountValue = Double.parseDouble(String.valueOf(this.binding.etAmount.getText()));
            } catch (NumberFormatException e) {
                showMessage(getString(R.string.enter_exclamation));
                return;
            }
            this.instalment.setDiscountedAmount(amountValue);
            // The date is stored in the same ISO-style pattern that the list adapter parses for
            // display.
            this.instalment.setDueDate(DateUtils2.DateTimeFormatter.formatTimestamp(this.dueDate.getTime().getTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
            // An empty remarks field leaves any remarks the instalment already had unchanged.
            if (!TextUtils.isEmpty(this.binding.etRemarks.getText())) {
                this.instalment.setRemarks(String.valueOf(this.binding.etRemarks.getText()));
            }
            // The active flag is stored as 1 for ACTIVE and 0 for any other status.
            if (((ActiveStatus) this.binding.spinnerStatus.getSelectedItem()) == ActiveStatus.ACTIVE)
                this.instalment.setIsActive(1);
            else
                this.instalment.setIsActive(0);

            // EzEMI is only offered above a minimum fee amount
            if (ezEmiAvailable == 1) {
                String amount = binding.etAmount.getText().toString();
                // For example, an amount of 14999 is rejected with a message when EzEMI is
                // available, and nothing is returned.
                if (TextUtils.isEmpty(amount) || Float.parseFloat(amount) < 15000.0F) {
                    showMessage(getString(R.string.ezcred_not_applicable_for_fees_than_15000));
                    return;
                }
            }


                // Reached only after every check above has passed.
                returnResult();
        }
    }

    public void showDatePicker() {
        clearInputFocus();
        DatePickerFragment datePickerFragment = new DatePickerFragment();
        // The indices 1, 2 and 5 are the Calendar YEAR, MONTH and DAY_OF_MONTH fields, so the
        // picker opens on the current due date.
        datePickerFragment.setDate(this.dueDate.get(1), this.dueDate.get(2), this.dueDate.get(5));
        // Dates before the date of joining cannot be picked.
        datePickerFragment.setMinDate(this.dojCalendar.getTimeInMillis());

        datePickerFragment.setOnDateSetListener((year, monthOfYear, dayOfMonth) -> onDateSet(year, monthOfYear, dayOfMonth));
        datePickerFragment.show(getSupportFragmentManager(), DatePickerFragment.TAG);
    }

    private void onDateSet(int year, int month, int dayOfMonth) {
        // Month is zero-based, as the Calendar field expects, and the hour and minutes of dueDate
        // are left as they were.
        this.dueDate.set(Calendar.YEAR, year);
        this.dueDate.set(Calendar.MONTH, month);
        this.dueDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        updateDateLabel();
    }

    public final void populateForm() {
        if (this.isEditMode) {
            // Setting the amount text fires the watcher added in initViews, which fills the tax
            // preview.
            this.binding.etAmount.setText(String.valueOf(this.instalment.getDiscountedAmount()));
            this.binding.etRemarks.setText(this.instalment.getRemarks());
            this.binding.spinnerStatus.setSelection(AppConstants.ActiveStatus.findStatusByValue(this.instalment.getIsActive()).getIndex());
            // The instalment's stored due date replaces the current-time default set in initViews.
            this.dueDate = DateUtils2.DateTimeFormatter.parseToCalendar(this.instalment.getDueDate(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            updateDateLabel();
        }
    }

    public final void clearInputFocus() {
        this.binding.etRemarks.clearFocus();
        this.binding.etAmount.clearFocus();
        hideKeyboard();
    }

    public final void updateDateLabel() {
        // Shows the date in the same display format the instalment list uses.
        String dateDue = DateFormatter.formatDate(this.dueDate.getTime(), DateUtils2.DISPLAY_DATE_FORMAT);
        this.binding.tvDueDate.setText(dateDue);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public final void returnResult() {
        Intent data = new Intent();
        data.putExtra("param_instalment", instalment);
        if (this.isEditMode) {
            // Returns the list position the caller sent, or 0 if none was sent, so the caller
            // knows which row to replace.
            data.putExtra("param_list_pos", getIntent().getIntExtra("param_list_pos", 0));
            // The edit and add paths use different result codes so the caller can tell an update
            // from a new instalment.
            setResult(3631, data);
        } else {
            setResult(3630, data);
        }
        finish();
    }
}

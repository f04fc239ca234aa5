/*
 * Lists a fee record's instalments, lets the user add or edit them on a separate screen, and saves
 * the record with the edited list. onCreate reads the record from the intent and asks the
 * presenter to load it. onFeeRecordLoaded replaces the record, keeps the tax rate, refills the
 * shared instalments list and builds the adapter over it. Results from AddEditInstallmentActivity
 * change that same list; then the adapter is refreshed and the total recomputed. Save puts the
 * list into the record and passes it to the presenter, whose onFeeRecordSaved closes the screen
 * with RESULT_OK.
 */
package co.valmera.app.ui.tutor.feemanagement.feerecord.installments;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;

import co.valmera.app.R;
import co.valmera.app.data.model.payments.feerecord.FeeRecord;
import co.valmera.app.data.model.payments.feerecord.FeeRecordInstalment;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.tutor.feemanagement.feerecord.installments.addedit.AddEditInstallmentActivity;

import java.util.ArrayList;

import javax.inject.Inject;

import constants.AppConstants;
import databinding.ActivityPaymentsInstallmentsBinding;
import helpers.DateFormatter;
import utils.CurrencyFormatter;

/**
 * A fee record's instalments (param_fee_record: the record, or one with only its id for the stored
 * record): each with its amount, tax and due date; an instalment is added or edited on
 * AddEditInstallmentActivity and Save stores the record, closing with RESULT_OK.
 */
public class PaymentsInstallmentsActivity extends BaseActivity implements PaymentsInstallmentsView,
        InstalmentAdapter.OnInstalmentActionListener {

    /**
     * This request code is matched only against requestCode in onActivityResult. The result codes
     * that come back are checked separately.
     */
    private static final int REQUEST_INSTALMENT = 3630;

    @Inject
    public PaymentsInstallmentsPresenter<PaymentsInstallmentsView> presenter;

    public ActivityPaymentsInstallmentsBinding binding;
    public FeeRecord record;
    /**
     * Stays -1 until onFeeRecordLoaded runs. Whatever value it holds is passed as the rate to the
     * adapter, the add/edit screen and the total.
     */
    public float taxRate = -1;
    public InstalmentAdapter adapter;
    /**
     * One list object serves the whole screen: the adapter reads it, add/edit results change it
     * and Save puts it into the record. For that reason it is cleared and refilled, never
     * replaced.
     */
    public final ArrayList<FeeRecordInstalment> instalments = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityPaymentsInstallmentsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        record = getIntent().getParcelableExtra("param_fee_record");
        // A missing record ends the screen before injection, which leaves presenter null when
        // onDestroy runs.
        if (record == null) {
            showToastRes(R.string.error);
            finish();
            return;
        }
        getActivityComponent().inject(this);
        presenter.attachView(this);
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(binding.toolbar);
        getSupportActionBar().setTitle(R.string.instalments);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        binding.btnAddInstalment.setOnClickListener(v -> openAddEdit(null, -1));
        binding.btnSave.setOnClickListener(v -> {
            record.setInstalments(instalments);
            presenter.saveFeeRecord(record);
        });
        // The record given may hold only an id; the loaded record replaces it in
        // onFeeRecordLoaded.
        presenter.loadFeeRecord(record);
    }

    @Override
    public void onFeeRecordLoaded(FeeRecord loaded, float taxRate) {
        record = loaded;
        this.taxRate = taxRate;
        instalments.clear();
        // A record with no instalments shows an empty list and a total of zero.
        if (loaded.getInstalments() != null) instalments.addAll(loaded.getInstalments());
        binding.tvRecordName.setText(loaded.getName());
        adapter = new InstalmentAdapter(this, instalments, loaded.getTaxType(), taxRate,
                loaded.getEzEMIActive() == AppConstants.YesNo.YES.getValue());
        adapter.setListener(this);
        binding.recyclerView.setAdapter(adapter);
        showTotal();
    }

    /** The record's total: each instalment's amount with its tax, as the instalment rows show it. */
    public void showTotal() {
        double total = 0;
        for (FeeRecordInstalment instalment : instalments) {
            // A paid instalment uses the tax value stored on it; an unpaid one uses the current
            // rate. For example, with a rate of 18 and one paid instalment stored at 12, that
            // instalment is totalled with 12 and the others with 18.
            float tax = instalment.getIsPaid() == AppConstants.YesNo.YES.getValue() ? instalment.getTaxValue() : taxRate;
            total += DateFormatter.getAmountWithTax(instalment.getDiscountedAmount(), record.getTaxType(), tax);
        }
        // The double sum is passed to the formatter as its String.valueOf text.
        binding.tvTotalAmount.setText(CurrencyFormatter.getInstance().formatAmount(String.valueOf(total)));
    }

    public void openAddEdit(FeeRecordInstalment instalment, int position) {
        Intent intent = new Intent(this, AddEditInstallmentActivity.class);
        intent.putExtra("param_tax_type", AppConstants.TaxType.valueOfTax(record.getTaxType()));
        intent.putExtra("param_tax_amount", taxRate);
        intent.putExtra("param_fee_record_doj", record.getDateOfJoining());
        intent.putExtra("PARAM_IS_EZ_EMI_AVAILABLE", record.getEzEMIActive());
        // Only an edit carries the instalment and its position; an add leaves both out.
        if (instalment != null) {
            intent.putExtra("param_instalment", instalment);
            intent.putExtra("param_list_pos", position);
        }
        startActivityForResult(intent, REQUEST_INSTALMENT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of other requests, and results that carry no data, such as a cancel, are
        // ignored.
        if (requestCode != REQUEST_INSTALMENT || data == null) return;
        FeeRecordInstalment instalment = data.getParcelableExtra("param_instalment");
        if (instalment == null) return;
        // AddEditInstallmentActivity answers 3630 for a new instalment and 3631 for an edited one.
        if (resultCode == 3630) {
            instalments.add(instalment);
        } else if (resultCode == 3631) {
            // The position comes back from the add/edit screen; 0 is used when it is absent.
            instalments.set(data.getIntExtra("param_list_pos", 0), instalment);
        } else {
            return;
        }
        // The whole list is redrawn, since either an add or a replace may have happened.
        adapter.notifyDataSetChanged();
        showTotal();
    }

    @Override
    public void onFeeRecordSaved(FeeRecord saved) {
        showToastRes(R.string.fee_record_saved);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onRemarksClicked(String remarks) {
        new AlertDialog.Builder(this).setMessage(remarks).setPositiveButton(R.string.ok, null).show();
    }

    @Override
    public void onInstalmentSelected(int pos, FeeRecordInstalment instalment) {
        // Nothing in the record's screen acts on a selected instalment.
    }

    @Override
    public void onReceiptClicked(int pos, FeeRecordInstalment instalment) {
        // A record's instalment carries no receipt link; receipts open from the payments listing.
    }

    @Override
    public void onEditClicked(int pos, FeeRecordInstalment instalment) {
        openAddEdit(instalment, pos);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // presenter is null when onCreate ended early for a missing record.
        if (presenter != null) presenter.onDetach();
        super.onDestroy();
    }
}

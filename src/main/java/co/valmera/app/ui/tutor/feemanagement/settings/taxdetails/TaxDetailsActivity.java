package co.valmera.app.ui.tutor.feemanagement.settings.taxdetails;

import android.os.Bundle;
import android.view.MenuItem;

import co.valmera.app.R;
import co.valmera.app.data.model.payments.settings.FeeSettings;
import co.valmera.app.ui.base.BaseActivity;

import databinding.ActivityTaxDetailsBinding;

/** The tax of the fee settings given (PARAM_FEE_SETTINGS): the percent charged on fees excluding tax. */
public class TaxDetailsActivity extends BaseActivity {

    public ActivityTaxDetailsBinding binding;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityTaxDetailsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.toolbar);
        getSupportActionBar().setTitle(R.string.tax_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        FeeSettings settings = getIntent().getParcelableExtra("PARAM_FEE_SETTINGS");
        if (settings == null) {
            showToastRes(R.string.loading_error);
            finish();
            return;
        }
        binding.tvTax.setText(getString(R.string.tax_percent_on_fees, settings.getTax()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

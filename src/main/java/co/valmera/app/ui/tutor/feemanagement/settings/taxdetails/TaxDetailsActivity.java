/*
 * Shows and edits the tax percent of the fee settings passed in the intent. onCreate reads the
 * settings and shows the current tax in a label and in the edit field. The Save menu item parses
 * the field into the settings and asks the presenter to update them. onSettingsSaved returns the
 * changed settings to the caller and closes the screen.
 */
package co.valmera.app.ui.tutor.feemanagement.settings.taxdetails;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import javax.inject.Inject;

import co.valmera.app.R;
import co.valmera.app.data.model.payments.settings.FeeSettings;
import co.valmera.app.ui.base.BaseActivity;

import databinding.ActivityTaxDetailsBinding;
import feesettings.FeeSettingsPresenter;
import feesettings.PaymentNotificationsView;

/**
 * The tax of the fee settings given (PARAM_FEE_SETTINGS): the percent charged on fees excluding tax.
 * Save sends the edited tax with the settings and returns them (RESULT_OK, PARAM_FEE_SETTINGS).
 */
public class TaxDetailsActivity extends BaseActivity implements PaymentNotificationsView {

    @Inject
    public FeeSettingsPresenter<PaymentNotificationsView> presenter;

    public ActivityTaxDetailsBinding binding;
    private FeeSettings settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityTaxDetailsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.toolbar);
        getSupportActionBar().setTitle(R.string.tax_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        settings = getIntent().getParcelableExtra("PARAM_FEE_SETTINGS");
        // Without settings, the screen closes before injection, so presenter stays null when
        // onDestroy runs.
        if (settings == null) {
            showToastRes(R.string.loading_error);
            finish();
            return;
        }
        getActivityComponent().injectTaxDetailsActivity(this);
        presenter.onAttach(this);
        binding.tvTax.setText(getString(R.string.tax_percent_on_fees, settings.getTax()));
        binding.etTax.setText(String.valueOf(settings.getTax()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_single_option, menu);
        // The shared one-option menu is reused, and its single item becomes Save.
        menu.findItem(R.id.option_1).setTitle(R.string.save);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.option_1) {
            saveTax();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The tax typed, sent with the settings under their owner. */
    public final void saveTax() {
        float tax;
        try {
            // Surrounding spaces are trimmed, so " 12.5 " becomes 12.5. An empty or non-numeric
            // entry throws, gets a message and leaves the settings unchanged.
            tax = Float.parseFloat(binding.etTax.getText().toString().trim());
        } catch (NumberFormatException e) {
            showMessageRes(R.string.enter_valid_tax);
            return;
        }
        // The settings object itself is changed before the request. That same object, with the new
        // tax, is what onSettingsSaved returns.
        settings.setTax(tax);
        presenter.updateFeeSettings(settings, presenter.getSettingsOwner());
    }

    @Override
    public void onSettingsSaved() {
        showMessageRes(R.string.settings_updated);
        setResult(RESULT_OK, new Intent().putExtra("PARAM_FEE_SETTINGS", settings));
        finish();
    }

    @Override
    public void onDestroy() {
        if (presenter != null) presenter.onDetach();
        super.onDestroy();
    }
}

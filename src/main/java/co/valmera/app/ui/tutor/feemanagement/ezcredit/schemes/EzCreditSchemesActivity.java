/*
 * Shows the EzCred EMI offer text from the fee settings in one text view, reusing the tax details
 * layout. onCreate sets up the layout and toolbar, injects the presenter, attaches this screen and
 * requests the settings. onFeeSettingsLoaded then fills the text.
 */
package co.valmera.app.ui.tutor.feemanagement.ezcredit.schemes;

import android.os.Bundle;
import android.view.MenuItem;

import co.valmera.app.R;
import co.valmera.app.data.model.payments.settings.FeeSettingsModel;
import co.valmera.app.ui.base.BaseActivity;

import javax.inject.Inject;

import databinding.ActivityTaxDetailsBinding;
import paymentsettings.SettingsPresenter;
import mvp.BaseMvpView;

/** EzCred's EMI schemes: what the fee settings say of the offer. */
public class EzCreditSchemesActivity extends BaseActivity {

    @Inject
    public SettingsPresenter<BaseMvpView> presenter;

    public ActivityTaxDetailsBinding binding;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityTaxDetailsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.toolbar);
        getSupportActionBar().setTitle(R.string.ezcred_emi_schemes);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // presenter is null until injection, so this must come before attachView and the fetch.
        getActivityComponent().inject(this);
        presenter.attachView(this);
        presenter.fetchFeeSettings(-1);
    }

    @Override
    public void onFeeSettingsLoaded(FeeSettingsModel feeSettingsModel) {
        String message = feeSettingsModel.getFeeSettings().getEzEMIMsg();
        // When the settings carry no EMI message, a fixed resource string is shown instead.
        binding.tvTax.setText(message != null ? message : getString(R.string.ezcred_allows_you_the_flexibility));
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
        if (presenter != null) presenter.detachView();
        super.onDestroy();
    }
}

/*
 * Edits the three fee reminder switches, for one, three and seven days, inside a FeeSettings
 * object passed in as the PARAM_FEE_SETTINGS extra. On creation the switches are set from the
 * settings' notification values. The Done menu item writes them back as YES or NO values and asks
 * the presenter to save them, passing the settings owner that the presenter supplies. When the
 * save succeeds, the activity leaves through onBackPressed, which returns the settings, in
 * whatever state they are, to the caller with RESULT_OK.
 */
package co.valmera.app.ui.tutor.feemanagement.settings.notifications;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import co.valmera.app.R;
import co.valmera.app.data.model.payments.settings.FeeSettings;
import co.valmera.app.ui.base.BaseActivity;

import feesettings.FeeSettingsPresenter;
import feesettings.PaymentNotificationsView;

import javax.inject.Inject;

import constants.AppConstants;

import databinding.ActivityPaymentNotificationsBinding;

public class PaymentNotificationsActivity extends BaseActivity implements PaymentNotificationsView {

    @Inject
    public FeeSettingsPresenter<PaymentNotificationsView> presenter;

    public FeeSettings settings;
    public ActivityPaymentNotificationsBinding binding;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityPaymentNotificationsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // finish() does not stop onCreate, so with no extra, settings stays null and
        // populateToggles sets up only the toolbar.
        if (!getIntent().hasExtra("PARAM_FEE_SETTINGS")) {
            showToast(getString(R.string.loading_error));
            finish();
        } else {
            settings = getIntent().getParcelableExtra("PARAM_FEE_SETTINGS");
        }

        injectDependencies();
        // populateToggles also calls setupToolbar, so the toolbar is configured only through this
        // call.
        populateToggles();
    }

    public final void injectDependencies() {
        getActivityComponent().injectPaymentNotificationsActivity(this);
        presenter.onAttach(this);
    }


    public final void setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(binding.toolbar);
        getSupportActionBar().setTitle(R.string.notification_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public final void populateToggles(){
        setupToolbar();
        if (settings != null) {
            // A switch is on only when its value equals YES. Any other value, not just NO, leaves
            // it off.
            if (settings.getNotifications().get1() == AppConstants.YesNo.YES.getValue())
                binding.oneDayToggle.setChecked(true);
            else
                binding.oneDayToggle.setChecked(false);
            if (settings.getNotifications().get3() == AppConstants.YesNo.YES.getValue())
                binding.threeDaysToggle.setChecked(true);
            else
                binding.threeDaysToggle.setChecked(false);
            if (settings.getNotifications().get7() == AppConstants.YesNo.YES.getValue())
                binding.sevenDaysToggle.setChecked(true);
            else
                binding.sevenDaysToggle.setChecked(false);
        }
    }

    @Override
    public void onDestroy() {
        if (presenter != null)
            presenter.onDetach();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.option_1){
            saveSettings();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_single_option, menu);
        // The single menu item is retitled Done, and onOptionsItemSelected treats it as the save
        // action.
        MenuItem optionItem = menu.findItem(R.id.option_1);
        optionItem.setTitle(R.string.done);
        return true;
    }

    /**
     * This changes the same settings object that onBackPressed returns, so the caller sees these
     * values as soon as this runs, whether or not onSettingsSaved follows.
     */
    public final void saveSettings() {
        if (binding.oneDayToggle.isChecked())
            settings.getNotifications().set1(AppConstants.YesNo.YES.getValue());
        else
            settings.getNotifications().set1(AppConstants.YesNo.NO.getValue());
        if (binding.threeDaysToggle.isChecked())
            settings.getNotifications().set3(AppConstants.YesNo.YES.getValue());
        else
            settings.getNotifications().set3(AppConstants.YesNo.NO.getValue());
        if (binding.sevenDaysToggle.isChecked())
            settings.getNotifications().set7(AppConstants.YesNo.YES.getValue());
        else
            settings.getNotifications().set7(AppConstants.YesNo.NO.getValue());
        presenter.updateFeeSettings(settings, presenter.getSettingsOwner());
    }

    @Override
    public void onSettingsSaved() {
        showMessageRes(R.string.settings_updated);
        onBackPressed();
    }

    /**
     * This is also reached from the toolbar home button and after a successful save, so every exit
     * by these routes reports RESULT_OK with the current settings.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, new Intent().putExtra("PARAM_FEE_SETTINGS", settings));
        finish();
    }
}

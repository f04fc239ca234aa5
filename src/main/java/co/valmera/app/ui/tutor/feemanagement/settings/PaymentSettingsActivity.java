/*
 * Serves as the tutor's fee-management settings hub. It resolves a tutor id from an explicit extra
 * or a deeplink, attaches the presenter, wires the navigation buttons and requests the fee
 * settings. onFeeSettingsLoaded stores the settings in a field that the EMI toggle dialog reads.
 * The notifications and tax-details screens also read this field, and their OK results replace it.
 * The EMI section reacts only when the organisation allows EMI. A user toggle change opens a
 * confirmation dialog: confirming sends the new status to the presenter, and cancelling puts the
 * toggle back.
 */
package co.valmera.app.ui.tutor.feemanagement.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;

import co.valmera.app.R;
import co.valmera.app.data.model.common.deeplink.DeeplinkModel;
import co.valmera.app.data.model.payments.ezcredit.CreateLeadResponse;
import co.valmera.app.data.model.payments.settings.FeeSettings;
import co.valmera.app.data.model.payments.settings.FeeSettingsModel;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.tutor.feemanagement.settings.caretaker.CaretakerSettingsActivity;
import co.valmera.app.ui.tutor.feemanagement.settings.notifications.PaymentNotificationsActivity;
import co.valmera.app.ui.tutor.feemanagement.settings.structures.StructuresSettingsActivity;
import co.valmera.app.ui.tutor.feemanagement.settings.taxdetails.TaxDetailsActivity;

import paymentsettings.SettingsPresenter;

import mvp.BaseMvpView;

import javax.inject.Inject;

import constants.AppConstants;

import utilities.DeeplinkNavigator;

import databinding.PaymentSettingsBinding;

public class PaymentSettingsActivity extends BaseActivity {
    @Inject
    public SettingsPresenter<BaseMvpView> presenter;

    /**
     * Set to -1 when the chosen extra or the deeplink parameter gives no value.
     */
    public int tutorId;
    public PaymentSettingsBinding binding;
    /**
     * Stays null until onFeeSettingsLoaded runs. Both dialog confirm handlers return early while
     * it is null, and the sub-screens receive whatever it holds at launch.
     */
    public FeeSettings feeSettings;
    /**
     * The listener is detached around every programmatic setChecked, so only user changes open
     * this dialog.
     */
    public CompoundButton.OnCheckedChangeListener ezCreditToggleListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

            AlertDialog.Builder builder = new AlertDialog.Builder(PaymentSettingsActivity.this);

            // b is the new checked state, so false asks to confirm turning EMI off.
            if (!b) {
                builder.setMessage(R.string.turn_off_ezcred_do_you_agree);
                builder.setPositiveButton(R.string.yes_turn_off, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (feeSettings == null) {
                            return;
                        }

                        presenter.updateEzCreditStatus(feeSettings.getId(), AppConstants.EzCreditStatus.DISABLED, tutorId);
                    }
                });
            } else {
                builder.setMessage(R.string.turn_on_ezcred_are_you_sure);
                builder.setPositiveButton(R.string.yes_turn_on, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (feeSettings == null) {
                            return;
                        }

                        presenter.updateEzCreditStatus(feeSettings.getId(), AppConstants.EzCreditStatus.ENABLED, tutorId);
                    }
                });

            }


            // Cancel goes through dialogInterface.cancel(), so it reaches the same
            // OnCancelListener as back or an outside tap. That gives a single revert path.
            builder.setNegativeButton(getString(R.string.cancel_caps), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            // Back or an outside tap cancels the same way.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // revert the toggle without triggering this listener again
                    binding.emiSection.emiToggle.setOnCheckedChangeListener(null);
                    // !b restores the state held before the tap. For example, a user who switched
                    // the toggle on and then cancels sees it set back to off.
                    binding.emiSection.emiToggle.setChecked(!b);
                    binding.emiSection.emiToggle.setOnCheckedChangeListener(ezCreditToggleListener);
                }
            });
            // Confirming does not revert the toggle, which stays at the user's new state while the
            // presenter sends the update.
            builder.show();
        }
    };

    public void openCaretakerSettings() {
        startActivity(new Intent(this, CaretakerSettingsActivity.class)
                .putExtra("PARAM_VIEW_TYPE", 101));
    }

    public void openPaymentNotifications() {
        // The request code 857 is matched in onActivityResult to pick up the edited settings.
        startActivityForResult(new Intent(this, PaymentNotificationsActivity.class)
                // passing the fetched fee settings
                .putExtra("PARAM_FEE_SETTINGS", feeSettings), 857);
    }

    public void openStructures() {
        startActivity(new Intent(this, StructuresSettingsActivity.class));

    }

    public void openTaxDetails() {
        // The request code 465 is matched in onActivityResult in the same way as 857.
        startActivityForResult(new Intent(this, TaxDetailsActivity.class)
                .putExtra("PARAM_FEE_SETTINGS", feeSettings), 465);
    }

    public final void bindClickListeners() {
        binding.btnPaymentNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPaymentNotifications();
            }
        });

        binding.btnStructures.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openStructures();
            }
        });
        binding.btnTaxDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTaxDetails();
            }
        });

        binding.btnCaretakers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCaretakerSettings();
            }
        });
    }

    public final void injectDependencies() {
        getActivityComponent().inject(this);
        presenter.attachView(this);
    }

    public final void setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(binding.toolbar);
        getSupportActionBar().setTitle(R.string.settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public final void setupView() {
        setupToolbar();

        // The caretakers entry shows only to an owner viewing their own tutor id, and it is hidden
        // for any other tutor id.
        if (!presenter.isOwner() || tutorId != presenter.getCurrentTutorId()) {
            binding.btnCaretakers.setVisibility(View.GONE);
        } else {
            binding.btnCaretakers.setVisibility(View.VISIBLE);
        }

        bindClickListeners();

    }

    @Override
    public void onFeeSettingsLoaded(FeeSettingsModel feeSettingsModel) {
        feeSettings = feeSettingsModel.getFeeSettings();

        if (feeSettings.getOrgEMIAllowed() == AppConstants.YesNo.YES.getValue()) {
            // -1 shows only the enable button, NO and YES show only the toggle, and any other
            // value leaves the section as it was.
            if (feeSettings.getEzEMIAvailable() == -1) {
                binding.emiSection.getRoot().setVisibility(View.VISIBLE);
                binding.emiSection.emiEnableButton.setVisibility(View.VISIBLE);
                binding.emiSection.emiEnableButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        presenter.enableEzEmi(null);
                    }
                });
                binding.emiSection.emiToggle.setVisibility(View.GONE);
            } else if (feeSettings.getEzEMIAvailable() == AppConstants.YesNo.NO.getValue()) {
                binding.emiSection.getRoot().setVisibility(View.VISIBLE);
                binding.emiSection.emiEnableButton.setVisibility(View.GONE);
                binding.emiSection.emiToggle.setVisibility(View.VISIBLE);
                binding.emiSection.emiToggle.setOnCheckedChangeListener(null);
                binding.emiSection.emiToggle.setSelected(false);
                binding.emiSection.emiToggle.setOnCheckedChangeListener(ezCreditToggleListener);
            } else if (feeSettings.getEzEMIAvailable() == AppConstants.YesNo.YES.getValue()) {
                binding.emiSection.getRoot().setVisibility(View.VISIBLE);
                binding.emiSection.emiEnableButton.setVisibility(View.GONE);
                binding.emiSection.emiToggle.setVisibility(View.VISIBLE);
                // The listener is detached so that setting the loaded state does not open the
                // confirmation dialog.
                binding.emiSection.emiToggle.setOnCheckedChangeListener(null);
                binding.emiSection.emiToggle.setChecked(true);
                binding.emiSection.emiToggle.setOnCheckedChangeListener(ezCreditToggleListener);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both sub-screens return updated settings under the same key, and only an OK result
        // replaces the field.
        if (requestCode == 857) {
            if (resultCode == RESULT_OK) {
                feeSettings = data.getParcelableExtra("PARAM_FEE_SETTINGS");
            }
        } else if (requestCode == 465) {
            if (resultCode == RESULT_OK) {
                feeSettings = data.getParcelableExtra("PARAM_FEE_SETTINGS");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding =  PaymentSettingsBinding.inflate( getLayoutInflater());
        setContentView(binding.getRoot());

        // An explicit tutor id extra takes priority over a deeplink.
        if (getIntent().hasExtra("PARAM_CURRENT_TUTOR_ID")) {
            tutorId = getIntent().getIntExtra("PARAM_CURRENT_TUTOR_ID", -1);
        } else if (getIntent().hasExtra(DeeplinkNavigator.EXTRA_DEEPLINK)) {
            // Opened by a link (SCREEN_PAYMENT_SETTINGS): its paramOne names the tutor.
            DeeplinkModel link = getIntent().getParcelableExtra(DeeplinkNavigator.EXTRA_DEEPLINK);
            // paramOne must be a decimal integer string, because Integer.parseInt throws
            // NumberFormatException otherwise.
            tutorId = link == null || link.getParamOne() == null ? -1 : Integer.parseInt(link.getParamOne());
        } else {
            // Neither source is present, so the screen finishes before injection and the presenter
            // is never attached.
            showError(R.string.loading_error);
            finish();
            return;
        }
        // Injection must come before setupView, which queries the presenter for ownership and the
        // current tutor id.
        injectDependencies();
        setupView();
        // fetching fee settings
        presenter.fetchFeeSettings(tutorId);
    }

    @Override
    public void onDestroy() {
        // The presenter can be null when onCreate finished early before injection.
        if (presenter != null)
            presenter.detachView();
        super.onDestroy();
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
    public void openLeadLink(CreateLeadResponse response) {

        // Missing data or an empty lead link shows an error. Otherwise the link opens through
        // ACTION_VIEW in whichever app handles it.
        if (response.getData() == null || TextUtils.isEmpty(response.getData().getLead_link())) {
            showError(R.string.invalid_lead_link);
            return;
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(response.getData().getLead_link())));
        }
    }

    @Override
    public void onEmptyAction() {
        // Leaves the screen after telling the user that loading failed.
        showToast(getString(R.string.error_loading_try));
        finish();
    }
}

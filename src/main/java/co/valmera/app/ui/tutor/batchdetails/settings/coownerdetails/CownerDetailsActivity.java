/*
 * Form for adding or changing a caretaker. When a caretaker is passed in, its name and mobile fill
 * the fields and are locked, so only the active switch can change; otherwise the fields start
 * empty and the switch starts on. Save requires both trimmed fields to be non-empty, then hands
 * everything to the presenter, which calls onCaretakerSaved on success and closes the screen with
 * RESULT_OK. The type extra decides FEES for values up to 81 and ENQUIRIES above that.
 */
package co.valmera.app.ui.tutor.batchdetails.settings.coownerdetails;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import co.valmera.app.R;
import co.valmera.app.data.model.base.TutorBaseModel;
import co.valmera.app.ui.base.BaseActivity;

import javax.inject.Inject;

import databinding.ActivityCownerDetailsBinding;

/**
 * A caretaker's details. param_cowner_type: 80 adds a caretaker of the fees, 81 changes one
 * (param_cowner_details), 82 and 83 the same for the enquiries. A change turns the caretaker's
 * access on or off. Saving closes with RESULT_OK.
 */
public class CownerDetailsActivity extends BaseActivity implements CownerDetailsView {

    @Inject
    public CownerDetailsPresenter<CownerDetailsView> presenter;

    public ActivityCownerDetailsBinding binding;
    public int type;
    public TutorBaseModel caretaker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityCownerDetailsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        getActivityComponent().inject(this);
        presenter.onAttach(this);
        // A missing extra counts as 80, so the caretaker is filed under FEES.
        type = getIntent().getIntExtra("param_cowner_type", 80);
        caretaker = (TutorBaseModel) getIntent().getSerializableExtra("param_cowner_details");
        setSupportActionBar(binding.toolbar);
        getSupportActionBar().setTitle(caretaker == null ? R.string.add_caretaker : R.string.caretaker);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (caretaker != null) {
            binding.etName.setText(caretaker.getName());
            binding.etMobile.setText(caretaker.getMobile());
            // The fields are locked for an existing caretaker, but save still sends their text, so
            // the name and mobile go back unchanged.
            binding.etName.setEnabled(false);
            binding.etMobile.setEnabled(false);
            // Only the value 1 counts as active; any other value shows the switch off.
            binding.switchActive.setChecked(caretaker.isActive() == 1);
        } else {
            binding.switchActive.setChecked(true);
        }
        binding.bSave.setOnClickListener(v -> save());
    }

    public void save() {
        String name = String.valueOf(binding.etName.getText()).trim();
        String mobile = String.valueOf(binding.etMobile.getText()).trim();
        if (TextUtils.isEmpty(name)) {
            showMessageRes(R.string.enter_name);
            return;
        }
        if (TextUtils.isEmpty(mobile)) {
            showMessageRes(R.string.enter_mobile_number);
            return;
        }
        // An id of -1 makes the presenter leave the id out, which adds a new caretaker. Types 80
        // and 81 map to FEES, and 82 and 83 map to ENQUIRIES.
        presenter.saveCaretaker(caretaker == null ? -1 : caretaker.getId(), type <= 81 ? "FEES" : "ENQUIRIES",
                name, mobile, binding.switchActive.isChecked() ? 1 : 0);
    }

    @Override
    public void onCaretakerSaved() {
        setResult(RESULT_OK);
        finish();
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
        if (presenter != null) presenter.onDetach();
        super.onDestroy();
    }
}

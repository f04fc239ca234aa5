/*
 * Shows the caretakers of one kind, fee management or enquiries, chosen by the int launch extra
 * PARAM_VIEW_TYPE, and lets the user open or add them. The presenter is attached in
 * injectDependencies and fetches the list matching viewType. Its onCaretakersLoaded and
 * onCaretakersRefreshed callbacks replace the adapter's contents. Tapping a row opens
 * CownerDetailsActivity with that caretaker, and the add button offers manual entry or a pick from
 * contacts. A RESULT_OK return from an add or update screen, or any return from the contacts
 * screen, triggers a fresh fetch of the current kind.
 */
package co.valmera.app.ui.tutor.feemanagement.settings.caretaker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import co.valmera.app.R;
import co.valmera.app.data.model.base.TutorBaseModel;
import co.valmera.app.data.model.caretaker.GetCaretakersModel;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.tutor.batchdetails.settings.coownerdetails.CownerDetailsActivity;
import co.valmera.app.ui.tutor.batchdetails.students.addstudent.addfromcontacts.AddStudentFromContactsActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import caretakers.CaretakerSettingsView;
import caretakers.MvpPresenter;

import java.util.ArrayList;

import javax.inject.Inject;

import databinding.ActivityCaretakerSettingsBinding;

import utils.ViewUtils;

public class CaretakerSettingsActivity extends BaseActivity implements CaretakerSettingsView,
        CaretakerSettingsAdapter.CaretakerClickListener {

    /**
     * Values of PARAM_VIEW_TYPE. Any other value, including the -1 default, loads no list.
     */
    private static final int CARETAKER_TYPE_FEE_MANAGEMENT = 101;
    private static final int CARETAKER_TYPE_ENQUIRIES = 102;

    /**
     * Request codes for startActivityForResult. onActivityResult maps each one back to the fetch
     * for its kind, so they must stay distinct from each other and from REQUEST_CODE_CONTACTS.
     */
    private static final int ADD_CARETAKER_REQUEST_FEE_MANAGEMENT = 69;
    private static final int UPDATE_CARETAKER_REQUEST_FEE_MANAGEMENT = 70;
    private static final int ADD_CARETAKER_REQUEST_ENQUIRY = 71;
    private static final int UPDATE_CARETAKER_REQUEST_ENQUIRY = 72;
    private static final int REQUEST_CODE_CONTACTS = 435;

    public ActivityCaretakerSettingsBinding binding;

    @Inject
    public MvpPresenter<CaretakerSettingsView> presenter;

    public CaretakerSettingsAdapter adapter;
    public int viewType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityCaretakerSettingsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // finish() only schedules closing, so the rest of onCreate still runs. With no extra,
        // viewType stays 0, which matches neither kind, so no fetch is made.
        if (!getIntent().hasExtra("PARAM_VIEW_TYPE")){
            showToast(getString(R.string.error_loading_data));
            finish();
        } else {
            viewType = getIntent().getIntExtra("PARAM_VIEW_TYPE", -1);
        }

        // Injection must come before the fetch below because presenter stays null until the
        // component fills it. setupViews also runs before the fetch so the adapter exists when the
        // presenter reports back.
        injectDependencies();
        setupViews();

        if (viewType == CARETAKER_TYPE_FEE_MANAGEMENT)
            presenter.fetchFeeCaretakers();
        else if (viewType == CARETAKER_TYPE_ENQUIRIES)
            presenter.fetchEnquiryCaretakers();
    }

    public final void injectDependencies() {
        getActivityComponent().injectCaretakerSettingsActivity(this);
        // Attaching gives the presenter this view for its callbacks. onDestroy detaches it again.
        presenter.onAttach(this);
    }

    public final void setupViews() {
        setupToolbar();
        ViewUtils.setNestedScrollingEnabled(binding.rvCaretakers, false);
        // The adapter starts with an empty list that onCaretakersLoaded fills. This activity
        // serves as both the context and the row click listener.
        adapter = new CaretakerSettingsAdapter(this, new ArrayList<>(), this);
        binding.rvCaretakers.setHasFixedSize(true);
        binding.rvCaretakers.setLayoutManager(new LinearLayoutManager(this));
        binding.rvCaretakers.setAdapter(adapter);
        setupAddButton();
    }

    public final void setupAddButton() {
        binding.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddOptions();
            }
        });
    }

    public final void setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(binding.toolbar);
        getSupportActionBar().setTitle(R.string.caretaker_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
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
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCaretakersLoaded(GetCaretakersModel model) {
        // The adapter is cleared first because addCaretakers appends, so a repeated fetch would
        // otherwise duplicate every row.
        adapter.clearCaretakers();
        adapter.addCaretakers(model.getGetCaretakers().getCaretakerList());
    }

    @Override
    public void onCaretakersRefreshed(GetCaretakersModel model) {
        adapter.clearCaretakers();
        adapter.addCaretakers(model.getGetCaretakers().getCaretakerList());
    }

    @Override
    public void onCaretakerSelected(TutorBaseModel caretaker) {
        // The type extra is 81 for fee management and 83 for any other viewType. The request code
        // follows the same split, so a RESULT_OK return refetches the matching list.
        startActivityForResult(new Intent(this, CownerDetailsActivity.class)
                .putExtra("param_cowner_type", viewType == CARETAKER_TYPE_FEE_MANAGEMENT
                        ? 81
                        : 83)
                .putExtra("param_cowner_details", caretaker),
                viewType == CARETAKER_TYPE_FEE_MANAGEMENT ? UPDATE_CARETAKER_REQUEST_FEE_MANAGEMENT : UPDATE_CARETAKER_REQUEST_ENQUIRY);
    }

    public void showAddOptions() {
        // A fresh bottom sheet is built on every tap of the add button. Each option dismisses it
        // before starting its flow.
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        View view = getLayoutInflater().inflate(R.layout.layout_bottom_sheet_2options, null);
        TextView optionOneTV = (TextView) view.findViewById(R.id.tv_option_1);
        TextView optionTwoTV = (TextView) view.findViewById(R.id.tv_option_2);
        TextView cancel = (TextView) view.findViewById(R.id.tv_cancel);
        ((TextView) view.findViewById(R.id.tv_heading)).setText(R.string.add);

        optionOneTV.setText(R.string.add_manually);
        optionTwoTV.setText(R.string.add_from_contacts);

        optionOneTV.setOnClickListener(view1 -> {
            bottomSheetDialog.dismiss();
            launchAddFlow(true);
        });

        optionTwoTV.setOnClickListener(view12 -> {
            bottomSheetDialog.dismiss();
            launchAddFlow(false);
        });

        cancel.setOnClickListener(view13 -> bottomSheetDialog.dismiss());
        
        bottomSheetDialog.setContentView(view);
        bottomSheetDialog.show();
    }

    /**
     * Manual entry opens CownerDetailsActivity with type 80 or 82 and no caretaker extra. The
     * contacts route sets a boolean flag whose key names the kind and always uses
     * REQUEST_CODE_CONTACTS, so onActivityResult has to choose the fetch from viewType instead of
     * from the request code.
     */
    public void launchAddFlow(boolean isAddManually){
        if (isAddManually){
            startActivityForResult(new Intent(this, CownerDetailsActivity.class)
                    .putExtra("param_cowner_type", viewType == CARETAKER_TYPE_FEE_MANAGEMENT
                            ? 80
                            : 82),
                    viewType == CARETAKER_TYPE_FEE_MANAGEMENT ? ADD_CARETAKER_REQUEST_FEE_MANAGEMENT : ADD_CARETAKER_REQUEST_ENQUIRY);
        } else {
            startActivityForResult(new Intent(this, AddStudentFromContactsActivity.class)
                            .putExtra(viewType == CARETAKER_TYPE_FEE_MANAGEMENT
                                    ?  "PARAM_ADD_PAYMENT_CARETAKER_FROM_CONTACTS"
                                    :  "PARAM_ADD_ENQUIRY_CARETAKER_FROM_CONTACTS",
                                    true),
                    REQUEST_CODE_CONTACTS);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Add and update results refetch only on RESULT_OK, so a cancelled details screen leaves
        // the list as it is.
        if (requestCode == ADD_CARETAKER_REQUEST_FEE_MANAGEMENT && resultCode == Activity.RESULT_OK) {
            presenter.fetchFeeCaretakers();
        } else if (requestCode == UPDATE_CARETAKER_REQUEST_FEE_MANAGEMENT && resultCode == Activity.RESULT_OK) {
            presenter.fetchFeeCaretakers();
        } else if (requestCode == ADD_CARETAKER_REQUEST_ENQUIRY && resultCode == Activity.RESULT_OK) {
            presenter.fetchEnquiryCaretakers();
        } else if (requestCode == UPDATE_CARETAKER_REQUEST_ENQUIRY && resultCode == Activity.RESULT_OK) {
            presenter.fetchEnquiryCaretakers();
        } else if (requestCode == REQUEST_CODE_CONTACTS ){
            // the contacts flow reloads the list whatever its result code
            if(viewType == CARETAKER_TYPE_FEE_MANAGEMENT) {
                presenter.fetchFeeCaretakers();
            } else if(viewType == CARETAKER_TYPE_ENQUIRIES) {
                presenter.fetchEnquiryCaretakers();
            }
        }
    }

}

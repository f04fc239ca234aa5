/*
 * Screen for building a fee record for chosen students from a name, joining date, fee structure,
 * discount, GST type, handling-fee payer and EMI choice, then handing the assembled record to the
 * instalments screen. Student and structure choices come back through onActivityResult under
 * request codes 5742 and 1234. They are kept in this activity's fields and in the injected
 * presenter, which also owns the joining-date calendar and the chosen structure. Fee settings
 * reported by the presenter fill the EMI fields, which decide which EMI views show and whether EMI
 * checks run on submit. onCreate must inject and attach the presenter before initViews reads from
 * it.
 */
package co.valmera.app.ui.tutor.feemanagement.feerecord;

import android.content.Intent;
import android.os.Bundle;
import android.text.Annotation;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import co.valmera.app.R;
import co.valmera.app.data.model.base.StudentBaseModel;
import co.valmera.app.data.model.jwplayer.HelpVideoData;
import co.valmera.app.data.model.payments.feerecord.FeeRecord;
import co.valmera.app.data.model.payments.feerecord.FeeRecordInstalment;
import co.valmera.app.data.model.payments.settings.FeeSettingsModel;
import co.valmera.app.data.model.payments.structure.FeeStructure;
import co.valmera.app.data.model.payments.structure.StructureInstalment;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.tutor.createbatch.selectitem.SelectActivity;
import co.valmera.app.ui.tutor.feemanagement.ezcredit.schemes.EzCreditSchemesActivity;
import co.valmera.app.ui.tutor.feemanagement.feerecord.installments.PaymentsInstallmentsActivity;
import co.valmera.app.ui.tutor.feemanagement.feerecord.studentlist.StudentListActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import databinding.ActivityFeeRecordBinding;

import dialogs.ConfirmDialog;

import feerecord.FeeRecordView;
import feerecord.Presenter;

import pickers.DatePickerFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.inject.Inject;

import constants.AppConstants;
import constants.AppConstants.EmiAllowed;
import constants.AppConstants.EzCreditStatus;
import constants.AppConstants.GstType;
import constants.AppConstants.HandlingFeePayerType;
import constants.AppConstants.HelpVideoType;
import constants.AppConstants.TaxType;
import constants.AppConstants.TriggerType;
import constants.AppConstants.YesNo;
import helpers.DateFormatter;
import utils.DateUtils2;
import utils.DeeplinkUtils;

/**
 * Acts as the presenter's view and as the single click listener for the form's five tappable
 * views, routed by view id in onClick.
 */
public class FeeRecordActivity extends BaseActivity implements FeeRecordView, View.OnClickListener {

    public ActivityFeeRecordBinding binding;
    public BottomSheetDialog gstBottomSheet;
    /**
     * Mirrors of the student-list screen's result. They are sent back to that screen on the next
     * open so it can restore the previous selection.
     */
    public int isAllSelected = 0;
    public ArrayList<StudentBaseModel> selectedStudents = new ArrayList<>();
    public ArrayList<StudentBaseModel> unselectedStudents = new ArrayList<>();
    public String selectedFilters = null;
    public HelpVideoData helpVideo = null;
    /**
     * Stays 0 until setupGstBottomSheet checks the first radio button, which triggers
     * onGstOptionChecked and stores the S_C_GST value.
     */
    public int gstType;
    /**
     * Stays -1 until onFeeSettingsLoaded runs, and is sent to the presenter when EMI is turned on
     * from the confirm dialog.
     */
    public int feeSettingsId = -1;
    public int orgEmiAllowed = EmiAllowed.DEFAULT;
    /**
     * -1 means no EMI status has been reported yet; onFeeSettingsLoaded replaces it with the
     * loaded value.
     */
    public int ezEmiAvailable = -1;
    public String ezEmiMessage = null;

    @Inject
    public Presenter<FeeRecordView> presenter;

    /**
     * Computes the due date string for a given instalment, based on its trigger type
     * (number of days after DOJ or number of months after DOJ).
     */
    public final String computeDueDate(StructureInstalment structureInstalment) {

        // Works from a copy of the presenter's joining-date calendar, so adding days or months
        // here never moves the shared joining date.
        TriggerType triggerType = TriggerType.valueOf(structureInstalment.getTrigger());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(presenter.getCalendar().getTime());

        // Any trigger type other than these two leaves the due date equal to the joining date.
        if (triggerType == TriggerType.NUMBER_OF_DAYS_AFTER_DOJ) {
            calendar.add(Calendar.DATE, structureInstalment.getTriggerValue());
        } else if (triggerType == TriggerType.NUMBER_OF_MONTHS_AFTER_DOJ) {
            // Calendar.add on MONTH clamps the day to the target month's length, so a 31 January
            // joining date plus 1 month gives the last day of February.
            calendar.add(Calendar.MONTH, structureInstalment.getTriggerValue());
        }

        return DateFormatter.format(calendar.getTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    }

    /**
     * Collects all user inputs, builds a FeeRecord, validates EMI eligibility, and navigates to the installments screen.
     */
    public final void submitFeeRecord() {

        // EMI needs a fee of at least 15000 after discount and exactly one instalment
        if (orgEmiAllowed == EmiAllowed.ALLOWED && ezEmiAvailable == EzCreditStatus.ON && binding.cbEzEmi.isChecked()) {
            // Net fee is the structure amount minus the typed discount, or minus 0 when the field
            // is empty. For example, 20000 - 6000 = 14000, which is below 15000 and stops
            // submission with a message. The discount text must parse as an int, since
            // Integer.parseInt throws otherwise.
            double fees = presenter.getFeeStructure().getAmount() - (!TextUtils.isEmpty(binding.etDiscount.getText()) ?
                    Integer.parseInt(binding.etDiscount.getText().toString()) : 0);
            if (fees < 15000.0) {
                showMessageRes(R.string.ezcred_not_applicable_for_fees_than_15000);
                return;
            }
            // Each failed EMI check shows one message and returns before any record is built.
            if (presenter.getFeeStructure().getInstalments().size() != 1) {
                showMessage(getString(R.string.ezcred_applicable_only_installment_is_1));
                return;
            }
        }


        int ezEmiValue = ((ezEmiAvailable == EmiAllowed.ALLOWED && ezEmiAvailable == EzCreditStatus.ON && binding.cbEzEmi.isChecked()) ? YesNo.YES : YesNo.NO).getValue();

        // Build the FeeRecord model
        FeeRecord feeRecord = new FeeRecord();
        // An id of -1 marks the record as new, with no server id yet.
        feeRecord.setId(-1);
        // The selection is read from the presenter, not from this activity's mirror fields;
        // onActivityResult keeps the two in step.
        feeRecord.setLocalSelectedStudents(presenter.getSelectedStudents());
        feeRecord.setLocalDeselectedStudents(presenter.getUnselectedStudents());
        feeRecord.setLocalIsAllSelected(presenter.getIsAllSelected());
        feeRecord.setLocalFilterString(presenter.getFilterString());
        feeRecord.setStructureId(presenter.getFeeStructure().getId());
        feeRecord.setName(String.valueOf(binding.etName.getText()).trim());
        feeRecord.setTaxType(presenter.getFeeStructure().getTaxType());
        feeRecord.setEzEMIActive(ezEmiValue);

        // Untaxed structures get a GST type of -1, so whatever was picked in the GST sheet is
        // ignored for them.
        if (presenter.getFeeStructure().getTaxType() == TaxType.NO_TAX.getValue()) {
            feeRecord.setGstType(-1);
        } else {
            feeRecord.setGstType(gstType);
        }

        // With an empty discount field setDiscount is not called, and the record's default
        // discount is used both for the instalment split and for the discounted amount.
        if (!TextUtils.isEmpty(binding.etDiscount.getText())) {
            feeRecord.setDiscount(Integer.parseInt(String.valueOf(binding.etDiscount.getText())));
        }

        feeRecord.setNumberOfInstalments(presenter.getFeeStructure().getInstalments().size());

        // The joining date is written in the same pattern that computeDueDate uses for each
        // instalment's due date.
        String dateOfJoining = DateFormatter.format(presenter.getCalendar().getTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        dateOfJoining = DateUtils2.DateTimeFormatter.convert(dateOfJoining, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        feeRecord.setDateOfJoining(dateOfJoining);
        // The record's discount is split across the structure's instalments, and each instalment
        // receives the same EMI flag as the record.
        feeRecord.setInstalments(buildFeeRecordInstalments(feeRecord.getDiscount(), ezEmiValue));
        // The cast binds to the structure amount before the subtraction. For example, an amount of
        // 20000.0 with a discount of 500 stores 19500.
        feeRecord.setDiscountedAmount((int) presenter.getFeeStructure().getAmount() - feeRecord.getDiscount());

        // The spinner's adapter holds HandlingFeePayerType values, so the cast matches what
        // setupFeeTypeSpinner loaded. BY_STUDENT maps to 1 and every other choice maps to 0.
        HandlingFeePayerType handlingFeePayerType = (HandlingFeePayerType) binding.spinnerHandlingFee.getSelectedItem();
        if (handlingFeePayerType == HandlingFeePayerType.BY_STUDENT)
            feeRecord.setHandlingFeePayerType(1);
        else
            feeRecord.setHandlingFeePayerType(0);

        // Request code 13222 is matched in onActivityResult, where a RESULT_OK closes this screen
        // with RESULT_OK as well.
        Intent intent = new Intent(this, PaymentsInstallmentsActivity.class);
        intent.putExtra("param_fee_record", feeRecord);
        startActivityForResult(intent, 13222);
    }

    /**
     * Splits the total discount across all instalments equally.
     * If there's a remainder, it's added to the first instalment.
     */
    public final ArrayList<Integer> splitAmountAcrossInstalments(int amount, int numberOfInstalments) {
        // The division sits inside the loop, so a count of 0 returns an empty list without
        // dividing by zero.
        ArrayList<Integer> discountSplit = new ArrayList<>(numberOfInstalments);

        for (int i = 0; i < numberOfInstalments; i++) {
            // Worked example: 100 split over 3 gives 100 / 3 = 33 with a remainder of 1, so the
            // result is [34, 33, 33], and the parts always add back up to the amount.
            int currentDiscount = amount / numberOfInstalments;
            int remainderAmount = amount % numberOfInstalments;

            // First instalment absorbs the remainder when discount doesn't divide evenly
            if (i == 0) currentDiscount += remainderAmount;

            discountSplit.add(currentDiscount);
        }

        return discountSplit;
    }

    /**
     * Builds the list of FeeRecordInstalment entries from the fee structure,
     * splitting the discount and calculating due dates for each one.
     */
    public final ArrayList<FeeRecordInstalment> buildFeeRecordInstalments(int amount, int ezEmiValue) {

        // The discount list and the loop below both use the structure's instalment list size, so
        // index i always exists in discountSplit.
        ArrayList<Integer> discountSplit = splitAmountAcrossInstalments(amount, presenter.getFeeStructure().getInstalments().size());
        ArrayList<FeeRecordInstalment> feeRecordInstalmentList = new ArrayList<>();

        for (int i = 0; i < presenter.getFeeStructure().getInstalments().size(); i++) {
            StructureInstalment structureInstalment = presenter.getFeeStructure().getInstalments().get(i);
            FeeRecordInstalment feeRecordInstalment = new FeeRecordInstalment();
            // Each instalment's discounted amount is its structure amount minus its share of the
            // discount. For example, structure instalments of 5000 and 5000 with a discount of
            // 1001 give shares [501, 500] and amounts 4499 and 4500.
            feeRecordInstalment.setDiscountedAmount(structureInstalment.getAmount() - discountSplit.get(i));
            feeRecordInstalment.setDueDate(computeDueDate(structureInstalment));
            feeRecordInstalment.setEzEMIActive(ezEmiValue);
            feeRecordInstalmentList.add(feeRecordInstalment);
        }

        return feeRecordInstalmentList;
    }

    /**
     * Its result is passed to the structure selection screen as PARAM_TO_SHOW_HEADER.
     */
    public final boolean isEzEmiHeaderVisible() {
        // Show header if EMI is allowed but Ez EMI has no status yet
        return (orgEmiAllowed == EmiAllowed.ALLOWED && ezEmiAvailable == -1);
    }

    @Override
    public void onFeeSettingsLoaded(FeeSettingsModel feeSettingsModel) {
        // These fields are read later by submitFeeRecord, isEzEmiHeaderVisible,
        // showEzEmiTurnOnDialog and the structure-result handling, so each settings load changes
        // their behaviour.
        feeSettingsId = feeSettingsModel.getFeeSettings().getId();
        orgEmiAllowed = feeSettingsModel.getFeeSettings().getOrgEMIAllowed();
        ezEmiAvailable = feeSettingsModel.getFeeSettings().getEzEMIAvailable();
        ezEmiMessage = feeSettingsModel.getFeeSettings().getEzEMIMsg();
        setEzEmiMessage(ezEmiMessage);
        // Reads the values just stored, so the EMI views always match the latest settings.
        updateEzEmiVisibility(orgEmiAllowed, ezEmiAvailable);
    }

    public void validateAndSubmit() {
        // Each required input is judged filled when its label no longer shows its placeholder
        // text. Checks run in order, and only the first failing one shows its message.
        if (!binding.tvSelectedStudents.getText().equals(getString(R.string.text_select_student)))
        {
            if (!TextUtils.isEmpty(binding.etName.getText()))
            {
                if (!binding.tvSelectDate.getText().equals(getString(R.string.select_date)))
                {
                    if (!binding.tvSelectedStructure.getText().equals(getString(R.string.text_select_structure)))
                    {
                        if (!TextUtils.isEmpty(binding.etDiscount.getText()))
                        {
                            // The discount must be strictly below the structure amount. For
                            // example, a 10000 structure with a 10000 discount is rejected, while
                            // 9999 is accepted.
                            if (presenter.getFeeStructure().getAmount() > Integer.parseInt(String.valueOf(binding.etDiscount.getText())))
                                submitFeeRecord();
                            else
                                showMessage(getString(R.string.discount_can_not_be_greater_than_structure_amount));
                        } else {
                            submitFeeRecord();
                        }
                    } else {
                        showMessage(getString(R.string.select_structure));
                    }
                } else {
                    showMessage(getString(R.string.select_joining_date));
                }
            } else {
                showMessage(getString(R.string.enter_transaction_name));
            }
        } else {
            showMessage(getString(R.string.student_select));
        }
    }

    public void showDatePicker() {
        // The picker opens on the presenter's current calendar date, which initViews sets to now.
        DatePickerFragment mDatePickerFragment = new DatePickerFragment();
        mDatePickerFragment.setDate(
                presenter.getCalendar().get(Calendar.YEAR),
                presenter.getCalendar().get(Calendar.MONTH),
                presenter.getCalendar().get(Calendar.DATE)
        );
        // A minimum of 0 ms since the epoch lets any modern date be chosen, including past dates.
        mDatePickerFragment.setMinDate(0L);
        mDatePickerFragment.setOnDateSetListener(new DatePickerFragment.OnDatePickerListener() {
            @Override
            public void onDateSet(int year, int month, int dayOfMonth) {
                // The presenter's calendar is changed in place, and computeDueDate and
                // submitFeeRecord later read this same instance.
                presenter.getCalendar().set(Calendar.YEAR, year);
                presenter.getCalendar().set(Calendar.MONTH, month);
                presenter.getCalendar().set(Calendar.DATE, dayOfMonth);
                updateJoiningDateText();
            }
        });
        mDatePickerFragment.show(getSupportFragmentManager(), DatePickerFragment.TAG);
    }

    public void onSelectStructureClicked() {
        openStructureSelection();
    }

    public void showGstBottomSheet() {
        // The null check covers a tap before setupGstBottomSheet has run.
        if (gstBottomSheet != null)
            gstBottomSheet.show();
    }

    public void openStudentList() {
        Intent intent = new Intent(this, StudentListActivity.class);
        // Request code 5742 is matched in onActivityResult, which reads results back under these
        // same keys plus param_selection_text.
        intent.putParcelableArrayListExtra("param_selected_items", selectedStudents);
        intent.putParcelableArrayListExtra("param_unselected_items", unselectedStudents);
        intent.putExtra("param_is_al_selected", isAllSelected);
        intent.putExtra("param_selected_filters", selectedFilters);
        startActivityForResult(intent, 5742);
    }

    public final void showEzEmiTurnOnDialog() {
        // The dialog appears only when ezEmiAvailable is 0; for any other value a tap does
        // nothing.
        if (ezEmiAvailable == 0) {
            String message = getString(R.string.are_you_sure_ypu_want_to_turn_on_ezcrd_emi_services);
            new ConfirmDialog(this, 3, R.drawable.ic_publish_dialog,
                    getString(R.string.ezcred_emi_services), message, getString(R.string.yes_turn_it_on),
                    new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onPositiveClick(int actionType) {
                            // The positive button sends the stored settings id and the
                            // organisation id to the presenter to switch EMI on.
                            presenter.updateEzEmiStatus(feeSettingsId, EzCreditStatus.ON, presenter.getOrganisationId());
                        }

                        @Override
                        public void onNegativeClick(int actionType) {}
                    }, true, getString(R.string.cancel_caps), true).show();
        }
    }

    public final void updateJoiningDateText() {
        binding.tvSelectDate.setText(DateFormatter.format(presenter.getCalendar().getTime(), DateUtils2.DATE_FORMAT));
    }

    public final void setClickListeners() {
        binding.llSelectStudent.setOnClickListener(this);
        binding.tvGstType.setOnClickListener(this);
        binding.tvSelectDate.setOnClickListener(this);
        binding.llSelectFeeStructure.setOnClickListener(this);
        binding.bDone.setOnClickListener(this);
    }

    public final void injectDependencies() {
        getActivityComponent().inject(this);
        presenter.attachView(this);
    }

    /**
     * Ez EMI is turned off — show the "turn it on" prompt with a clickable link,
     * and let the user decide whether to enable it.
     */
    public final void showEzEmiOffState() {
        // In this state the checkbox is shown but disabled, so the EMI option cannot be ticked.
        binding.layoutEzEmiInfo.getRoot().setVisibility(View.GONE);
        binding.llEzEmi.setVisibility(View.VISIBLE);
        binding.cbEzEmi.setEnabled(false);

        binding.llEzEmi.setOnClickListener(view -> showEzEmiTurnOnDialog());

        // The cast requires the string resource to carry markup, so that getText returns a
        // SpannedString rather than a plain String.
        SpannedString spannedString = (SpannedString) getText(R.string.you_have_turned_off_ezcred_services);
        SpannableStringBuilder unitBuilder = new SpannableStringBuilder(spannedString);

        // Only annotation spans with the key click get link styling, and span positions are copied
        // unchanged into the builder.
        Annotation[] annotations = spannedString.getSpans(0, spannedString.length(), Annotation.class);
        if (annotations != null && annotations.length > 0)
            for (Annotation annotation : annotations)
                if (annotation.getKey().equals("click"))
                    unitBuilder.setSpan(new ClickableSpan() {
                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setUnderlineText(true);
                            ds.setColor(ContextCompat.getColor(FeeRecordActivity.this, R.color.link));
                        }

                        @Override
                        public void onClick(View view) {
                        }
                    }, spannedString.getSpanStart(annotation), spannedString.getSpanEnd(annotation), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        binding.tvEzEmiStatus.setText(unitBuilder);
        // Taps on both the row and the status text open the turn-on dialog.
        binding.tvEzEmiStatus.setOnClickListener(view -> showEzEmiTurnOnDialog());
    }

    /**
     * Ez EMI is on — allow the user to toggle EMI on/off themselves.
     */
    public final void showEzEmiOnState() {
        binding.layoutEzEmiInfo.getRoot().setVisibility(View.GONE);
        binding.llEzEmi.setVisibility(View.VISIBLE);
        binding.cbEzEmi.setEnabled(true);
        binding.tvEzEmiStatus.setText(R.string.not_applicable_on_fee_less_than_15000);

        // Settings can arrive before any structure is picked; in that case the checkbox is only
        // enabled and its state is left unchanged.
        if (presenter.getFeeStructure()==null) return;
        // This can only tick the box; a structure that does not allow EMI leaves the current check
        // state as it is.
        if (presenter.getFeeStructure().getEzEMIAllowed().intValue() == YesNo.YES.getValue())
            binding.cbEzEmi.setChecked(true);
    }

    public final void updateEzEmiVisibility(int orgEmiAllowed, int ezEmiAvailable) {
        // Only relevant if org has EMI enabled
        if (orgEmiAllowed == EmiAllowed.ALLOWED) {
            // Each status value is tested separately, so any value other than ON, OFF or -1, or an
            // organisation without EMI, leaves the EMI views as they are.
            if (ezEmiAvailable == EzCreditStatus.ON) {
                showEzEmiOnState();
            }

            if (ezEmiAvailable == EzCreditStatus.OFF) {
                showEzEmiOffState();
            }
            if (ezEmiAvailable == -1) {
                // No Ez EMI status yet — show the info banner
                binding.layoutEzEmiInfo.getRoot().setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets the Ez EMI info message; falls back to a default if none was provided.
     */
    public final void setEzEmiMessage(String ezEmiMessage) {

        if (TextUtils.isEmpty(ezEmiMessage))
            ezEmiMessage = getString(R.string.ezcred_allows_you_the_flexibility)
                    + getString(R.string.student_upfront_while_they_pay_in_easy_instalments);

        binding.layoutEzEmiInfo.tvEzEmiMessage.setText(ezEmiMessage);
        // A tap on the message asks the presenter to open EMI info with a null argument.
        binding.layoutEzEmiInfo.tvEzEmiMessage.setOnClickListener(view -> presenter.openEzEmiInfo(null));
    }

    public final void setupGstBottomSheet() {

        gstBottomSheet = new BottomSheetDialog(this);
        // The shared four-option layout is reused; only the first two options are shown below.
        View contentView = getLayoutInflater().inflate(R.layout.layout_bottom_sheet_4_radio_buttons, null);

        TextView tvHeader = contentView.findViewById(R.id.tv_header);
        RadioGroup radioGroup = contentView.findViewById(R.id.radio_group);
        RadioButton radioButtonZero = contentView.findViewById(R.id.radio_btn_zero);
        RadioButton radioButtonOne = contentView.findViewById(R.id.radio_btn_one);
        RadioButton radioButtonTwo = contentView.findViewById(R.id.radio_btn_two);
        RadioButton radioButtonThree = contentView.findViewById(R.id.radio_btn_three);

        tvHeader.setText(R.string.activity_fee_record_tv_gst_label_text);

        radioButtonZero.setText(GstType.S_C_GST.getName());
        radioButtonOne.setText(GstType.IGST.getName());

        radioButtonTwo.setVisibility(View.GONE);
        radioButtonThree.setVisibility(View.GONE);

        // The listener is attached before the first button is checked, so the setChecked call
        // fires onGstOptionChecked. That sets gstType and the GST label on first setup, and it
        // also dismisses the sheet before it has ever been shown.
        radioGroup.setOnCheckedChangeListener(this::onGstOptionChecked);
        radioButtonZero.setChecked(true);

        TextView tvCancel = contentView.findViewById(R.id.tv_cancel);
        tvCancel.setOnClickListener(this::onGstSheetCancelClicked);

        gstBottomSheet.setContentView(contentView);
    }

    private void onGstOptionChecked(RadioGroup radioGroup, int checkedId) {
        // Any other id leaves gstType unchanged, though the label is still refreshed from it.
        if (checkedId == R.id.radio_btn_one) {
            gstType = GstType.IGST.getValue();
        } else if (checkedId == R.id.radio_btn_zero) {
            gstType = GstType.S_C_GST.getValue();
        }

        // The label text is derived back from the stored gstType value rather than from the tapped
        // button.
        binding.tvGstType.setText(GstType.valueOfGST(gstType).getName());
        gstBottomSheet.dismiss();
    }

    private void onGstSheetCancelClicked(View view) {
        gstBottomSheet.dismiss();
    }

    public final void setupHelpVideo() {
        // A null list leaves the help-video layout in its layout default state and sets no click
        // listener.
        List<HelpVideoData> helpVideos = presenter.getHelpVideos();

        if (helpVideos == null)
            return;

        // Only the first non-null entry of the fee-payment type is used.
        for (HelpVideoData data : helpVideos) {
            if (data != null && data.getType().equals(HelpVideoType.FEE_PAYMENT.getValue())) {
                helpVideo = data;
                break;
            }
        }

        if (helpVideo != null && presenter.isHelpVideoEnabled()) {
            binding.layoutHelpVideos.getRoot().setVisibility(View.VISIBLE);
            binding.layoutHelpVideos.tvHelpVideoText.setText(helpVideo.getButtonText());
        } else {
            binding.layoutHelpVideos.getRoot().setVisibility(View.GONE);
        }

        // The listener is set even when the layout is hidden, in which case helpVideo may be null
        // but the view cannot be tapped.
        binding.layoutHelpVideos.getRoot().setOnClickListener(this::onHelpVideoClicked);
    }

    private void onHelpVideoClicked(View view) {
        DeeplinkUtils.openHelpVideo(this, helpVideo);
    }

    public final void setupFeeTypeSpinner() {

        // The adapter lists every HandlingFeePayerType value in enum order, so an item's position
        // equals its ordinal.
        ArrayAdapter<HandlingFeePayerType> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, HandlingFeePayerType.values());
        binding.spinnerHandlingFee.setAdapter(arrayAdapter);

        binding.spinnerHandlingFee.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                hideKeyboard();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                hideKeyboard();
            }
        });

        // Preselects BY_STUDENT, which makes the student the default handling-fee payer on submit.
        binding.spinnerHandlingFee.setSelection(HandlingFeePayerType.BY_STUDENT.getIndex());
    }

    public final void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(R.string.payment_record);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public final void initViews() {
        // The discount label is formatted with the organisation's currency symbol, so the
        // presenter must already be injected here.
        binding.tvDiscountLabel.setText(String.format(getString(R.string.str_enter_discount), presenter.getOrgInfo().getCurrencySymbol()));
        setupToolbar();
        // The GST sheet is built before the click listeners are attached, so a tap on the GST type
        // finds a sheet to show.
        setupGstBottomSheet();
        setupFeeTypeSpinner();
        // The joining date defaults to now, but the date label keeps its placeholder until a date
        // is picked, so validateAndSubmit still requires an explicit pick.
        presenter.setCalendar(Calendar.getInstance());
        setupHelpVideo();

        binding.tvEzEmiSchemes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(FeeRecordActivity.this, EzCreditSchemesActivity.class));
            }
        });
        setClickListeners();
    }

    public final void openStructureSelection() {
        Intent intent = new Intent(this, SelectActivity.class);
        // Passes the current structure, which is null before the first pick, along with the EMI
        // header flag and message. Request code 1234 is matched in onActivityResult.
        intent.putExtra("param_selected_item", presenter.getFeeStructure());
        intent.putExtra("param_add_option_type", AppConstants.AddOptionType.Structure);
        intent.putExtra("param_add_option_id", 0);
        intent.putExtra("PARAM_IS_FEE_STRUCTURE_SELECTION", true);
        intent.putExtra("PARAM_TO_SHOW_HEADER", isEzEmiHeaderVisible());
        intent.putExtra("PARAM_HEADER_TEXT", ezEmiMessage);
        startActivityForResult(intent, 1234);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 5742 && resultCode == RESULT_OK && data != null) {
            // Student selection screen has returned
            selectedStudents = data.getParcelableArrayListExtra("param_selected_items");
            unselectedStudents = data.getParcelableArrayListExtra("param_unselected_items");
            isAllSelected = data.getIntExtra("param_is_al_selected", 0);
            selectedFilters = data.getStringExtra("param_selected_filters");
            binding.tvSelectedStudents.setText(data.getStringExtra("param_selection_text"));

            presenter.setSelectedStudents(selectedStudents);
            presenter.setUnselectedStudents(unselectedStudents);
            presenter.setAllSelected(isAllSelected);
            presenter.setSelectedFilters(selectedFilters);

        } else if (requestCode == 1234) {
            // Fee structure selection screen has returned
            if (resultCode == RESULT_OK && data != null) {
                presenter.setFeeStructure((FeeStructure) data.getParcelableExtra("param_selected_item"));
                // Both GST views are shown only for taxed structures, matching the GST type that
                // submitFeeRecord sends.
                binding.tvSelectedStructure.setText(presenter.getFeeStructure().getName());

                if (presenter.getFeeStructure().getTaxType() != TaxType.NO_TAX.getValue()) {
                    binding.tvGstLabel.setVisibility(View.VISIBLE);
                    binding.tvGstType.setVisibility(View.VISIBLE);
                } else {
                    binding.tvGstLabel.setVisibility(View.GONE);
                    binding.tvGstType.setVisibility(View.GONE);
                }

                // Unlike showEzEmiOnState, this sets the checkbox both ways, so picking a
                // structure that does not allow EMI unticks it.
                binding.cbEzEmi.setChecked(orgEmiAllowed == EmiAllowed.ALLOWED
                        && ezEmiAvailable == EzCreditStatus.ON
                        && presenter.getFeeStructure().getEzEMIAllowed().intValue() == YesNo.YES.getValue());

            } else if (resultCode == RESULT_CANCELED && data != null) {
                // Selection was cancelled but the selectable list came back — keep it
                presenter.setSelectableStudents(data.getParcelableArrayListExtra("param_selectable_list"));
            }
        } else if (requestCode == 13222) {
            if (resultCode == RESULT_OK) {
                // A saved record closes this screen as well and reports success to whichever
                // screen opened it.
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_select_date:
                showDatePicker();
                break;
            case R.id.ll_select_student:
                openStudentList();
                break;
            case R.id.ll_select_fee_structure:
                onSelectStructureClicked();
                break;
            case R.id.tv_gst_type:
                showGstBottomSheet();
                break;
            case R.id.b_done:
                validateAndSubmit();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityFeeRecordBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        injectDependencies();
        initViews();
    }

    @Override
    public void onDestroy() {
        // The presenter is detached before super.onDestroy, so it stops calling back into this
        // view.
        if (presenter != null)
            presenter.onDetach();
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

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate, so the data is reloaded
        // each time the screen returns to the foreground.
        presenter.refreshData(presenter.getOrganisationId());
    }

    @Override
    public void onEmptyAction() {
        // When the presenter reports nothing to show, the screen simply closes.
        finish();
    }
}

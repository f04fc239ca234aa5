/*
 * Exercises fee management end to end, checking both the screens and the backend's fee records and
 * settings. Tutors reach a student's fees through studentPaymentsTab, and students and parents
 * through their own profile. paymentsTab opens the Payments tab and listing opens a group's
 * listing; tapRow and sheetAction then open an instalment's bottom sheet and press one of its
 * actions. Screens started for a result are opened from the intent they sent and answered through
 * returnResult. instalment searches every fee record for an id, so the tests can check saved state
 * after each flow. Amounts carry 18% tax, so 5,000 shows as 5,900.
 */
package co.valmera.app.ui.tutor.feemanagement;

import static co.valmera.app.Screens.idle;
import static co.valmera.app.Screens.next;
import static co.valmera.app.Screens.open;
import static co.valmera.app.Screens.openTab;
import static co.valmera.app.Screens.signIn;
import static co.valmera.app.Screens.started;
import static co.valmera.app.Screens.tapToolbarItem;
import static co.valmera.app.Screens.texts;
import static co.valmera.app.Screens.waitFor;
import static co.valmera.app.Screens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import co.valmera.app.BackendTest;
import co.valmera.app.R;
import co.valmera.app.ui.common.userprofile.UserProfileActivity;
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity;
import co.valmera.app.ui.student.payfee.PayFeeActivity;
import co.valmera.app.ui.common.userprofile.paymentsfragment.paymentslisting.PaymentsListingActivity;
import co.valmera.app.ui.tutor.batchdetails.settings.coownerdetails.CownerDetailsActivity;
import co.valmera.app.ui.tutor.feemanagement.feerecord.installments.PaymentsInstallmentsActivity;
import co.valmera.app.ui.tutor.feemanagement.feerecord.installments.addedit.AddEditInstallmentActivity;
import co.valmera.app.ui.tutor.feemanagement.recordpayment.RecordPaymentActivity;
import co.valmera.app.ui.tutor.feemanagement.settings.PaymentSettingsActivity;
import co.valmera.app.ui.tutor.feemanagement.settings.caretaker.CaretakerSettingsActivity;
import co.valmera.app.ui.tutor.feemanagement.settings.notifications.PaymentNotificationsActivity;
import co.valmera.app.ui.tutor.feemanagement.settings.taxdetails.TaxDetailsActivity;

/**
 * Fees from sign-in against the stand-in backend: a student's payments tab and listing, recording a
 * payment, a fee record's instalments, and the payment settings.
 */
@RunWith(RobolectricTestRunner.class)
public class FeesTest extends BackendTest {

    /**
     * Ravi Kumar's profile for the signed-in tutor, opened as the batch's students list opens a
     * student's profile (that list's batch screen is not in the build yet), on its Payments tab.
     */
    private Activity studentPaymentsTab(Activity home) throws Exception {
        // Opened directly with user id 2 as the extra; the fee record made in the last test is
        // saved with the same userId, 2.
        Activity profile = open(new Intent(home, UserProfileActivity.class).putExtra("EXTRA_USER_ID", "2"));
        return paymentsTab(profile);
    }

    private static Activity paymentsTab(Activity profile) throws Exception {
        // The tabs show their titles in lower case.
        waitFor(() -> texts(profile).stream().anyMatch(text -> text.equalsIgnoreCase("Payments")));
        withText(profile, "payments").performClick();
        // The due group's count, Due (1), shows that the payments have loaded; every caller
        // expects exactly one due instalment.
        waitFor(() -> texts(profile).contains("Due (1)"));
        return profile;
    }

    /** The listing that a group of the payments tab opens. */
    private static Activity listing(Activity profile, String group, String instalmentText) throws Exception {
        View title = withText(profile, group);
        ((View) title.getParent().getParent()).performClick();
        Activity listing = next(profile);
        assertTrue(listing instanceof PaymentsListingActivity);
        // instalmentText is a status label such as UNPAID, PAID or UPCOMING, which shows once the
        // listing has loaded its rows.
        waitFor(() -> texts(listing).contains(instalmentText));
        return listing;
    }

    private static void tapRow(Activity activity, int position) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // getChildAt only reaches rows that are laid out, so this waits until the row at position
        // exists.
        waitFor(() -> list.getChildCount() > position);
        list.getChildAt(position).performClick();
        idle();
    }

    /** The instalment's bottom sheet, and the action on it. */
    private static void sheetAction(int id) {
        // The latest dialog is the bottom sheet that the tapped row opened.
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(id).performClick();
        idle();
    }

    /** Picks a day in the date picker that the screen opened. */
    private static void pickDate(int year, int month, int day) {
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Hands the closed screen's result to the screen that opened it. */
    private static void returnResult(Activity from, Activity to, Intent opened) {
        // Forwards the closing screen's own result code and data rather than a fixed RESULT_OK, so
        // a cancelled result is passed on as it is.
        shadowOf(to).receiveResult(opened, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    private JsonObject instalment(int id) {
        // Scans every instalment of every fee record and returns the first with the id, or null if
        // none has it.
        for (var record : backend.feeRecords()) {
            for (var element : record.getAsJsonObject().getAsJsonArray("instalments")) {
                if (element.getAsJsonObject().get("id").getAsInt() == id) return element.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void aTutorSeesAStudentsFeesOnTheirPaymentsTabAndOpensTheListing() throws Exception {
        Activity profile = studentPaymentsTab(signIn(backend, "9000000001"));
        // Each group with its total (tax of 18% on fees excluding tax) and its instalments.
        assertTrue(texts(profile).contains("Upcoming (1)"));
        assertTrue(texts(profile).contains("Paid (1)"));
        // The due instalment's 5,000 plus 18% tax (900) gives 5,900.
        assertTrue(texts(profile).contains("₹5,900"));
        // Rows show the fee name, the amount before tax and the due date.
        assertTrue(texts(profile).contains("Class 10 fees · ₹5,000 · 01 Dec 2026"));
        assertTrue(texts(profile).contains("Class 10 fees · ₹4,000 · 02 Jul 2026"));

        Activity listing = listing(profile, "Due (1)", "UNPAID");
        assertTrue(texts(listing).contains("Class 10 fees"));
        assertTrue(texts(listing).contains("01 Dec 2026"));
    }

    @Test
    public void aTutorRecordsAPaymentAndTheInstalmentIsListedPaid() throws Exception {
        Activity profile = studentPaymentsTab(signIn(backend, "9000000001"));
        Activity listing = listing(profile, "Due (1)", "UNPAID");
        tapRow(listing, 0);
        // tv_record_payment on the sheet starts the record payment screen for a result.
        sheetAction(R.id.tv_record_payment);
        Intent opened = started(listing);
        Activity record = open(opened);
        assertTrue(record instanceof RecordPaymentActivity);
        // Once loaded, the record screen shows the amount with tax, 5,900.
        waitFor(() -> texts(record).contains("₹5,900"));
        Spinner modes = record.findViewById(R.id.spinner_payment_mode);
        modes.setSelection(1);
        // The selection listener is called by hand with position 1 so the screen takes that mode
        // now; the backend then saves it as Card.
        modes.getOnItemSelectedListener().onItemSelected(modes, null, 1, 1);
        ((EditText) record.findViewById(R.id.et_remarks)).setText("Paid at the desk");
        record.findViewById(R.id.b_done).performClick();
        waitFor(record::isFinishing);
        // Instalment 602 is the due one, and it is now stored as paid.
        assertEquals(1, instalment(602).get("isPaid").getAsInt());
        assertEquals("Card", instalment(602).get("paymentMode").getAsString());

        // The listing closes with the change; the tab loads again and lists it paid.
        returnResult(record, listing, opened);
        // The OK result makes the listing finish, so the profile is opened again to see the
        // change.
        assertTrue(listing.isFinishing());
        Activity reopened = open(new Intent(profile, UserProfileActivity.class).putExtra("EXTRA_USER_ID", "2"));
        // paymentsTab is not reused here because it waits for Due (1), which no longer fits once
        // the due instalment is paid. The steps are repeated inline, waiting for Paid (2) instead.
        waitFor(() -> texts(reopened).stream().anyMatch(text -> text.equalsIgnoreCase("Payments")));
        withText(reopened, "payments").performClick();
        waitFor(() -> texts(reopened).contains("Paid (2)"));
        Activity paid = listing(reopened, "Paid (2)", "PAID");
        // Row 1 of the paid listing opens a sheet whose payment mode reads Paid by Card.
        tapRow(paid, 1);
        assertTrue(texts(paid).size() > 0);
        assertEquals("Paid by Card", ((android.widget.TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.tv_payment_mode)).getText().toString());
    }

    @Test
    public void aTutorAddsAnInstalmentToAFeeRecordAndEditsAnother() throws Exception {
        Activity profile = studentPaymentsTab(signIn(backend, "9000000001"));
        Activity listing = listing(profile, "Upcoming (1)", "UPCOMING");
        tapRow(listing, 0);
        // ll_edit on an upcoming instalment's sheet opens its fee record's instalments screen.
        sheetAction(R.id.ll_edit);
        Activity record = next(listing);
        assertTrue(record instanceof PaymentsInstallmentsActivity);
        // 4,000 paid and 2 x 5,000, each with 18% tax.
        waitFor(() -> texts(record).contains("₹16,520"));

        // Before the new instalment the base is 14,000, and 14,000 × 1.18 = 16,520. Adding 2,000
        // makes it 16,000, and 16,000 × 1.18 = 18,880.
        record.findViewById(R.id.btn_add_instalment).performClick();
        Intent addIntent = started(record);
        Activity add = open(addIntent);
        assertTrue(add instanceof AddEditInstallmentActivity);
        ((EditText) add.findViewById(R.id.et_amount)).setText("2000");
        add.findViewById(R.id.tv_due_date).performClick();
        // Date picker months count from 0, so this is 15 January 2031.
        pickDate(2031, 0, 15);
        add.findViewById(R.id.save_button).performClick();
        // Save finishes the add screen at once, and its result reaches the instalments screen
        // through returnResult.
        assertTrue(add.isFinishing());
        returnResult(add, record, addIntent);
        waitFor(() -> texts(record).contains("₹18,880"));

        // The second instalment (the one due in December), scrolled to.
        RecyclerView rows = record.findViewById(R.id.recycler_view);
        // The row has no view holder until it is scrolled into view, so it is scrolled to before
        // its edit button is looked up.
        rows.scrollToPosition(1);
        waitFor(() -> rows.findViewHolderForAdapterPosition(1) != null);
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.edit_button).performClick();
        Intent editIntent = started(record);
        Activity edit = open(editIntent);
        // The edit screen fills the amount as a double's text, 5000.0.
        assertEquals("5000.0", ((EditText) edit.findViewById(R.id.et_amount)).getText().toString());
        ((EditText) edit.findViewById(R.id.et_amount)).setText("6000");
        edit.findViewById(R.id.tv_due_date).performClick();
        // Month 11 is December, so the row reads 20 Dec 2026 afterwards.
        pickDate(2026, 11, 20);
        edit.findViewById(R.id.save_button).performClick();
        returnResult(edit, record, editIntent);
        // Raising one 5,000 to 6,000 makes the base 17,000, and 17,000 × 1.18 = 20,060.
        waitFor(() -> texts(record).contains("₹20,060"));
        assertTrue(texts(record).contains("20 Dec 2026"));

        record.findViewById(R.id.btn_save).performClick();
        waitFor(record::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(record).getResultCode());
        // Instalment 602 is the one edited, now 6,000. The record holds four instalments: the paid
        // one, the two of 5,000 and the added 2,000.
        assertEquals(6000, instalment(602).get("discountedAmount").getAsDouble(), 0.001);
        assertEquals(4, backend.feeRecords().get(0).getAsJsonObject().getAsJsonArray("instalments").size());
    }

    /** The tutor home's payment settings toolbar item (from the backend). */
    private static Activity paymentSettings(Activity home) throws Exception {
        // The settings item is found by the screen key the backend sends.
        tapToolbarItem(home, "SCREEN_PAYMENT_SETTINGS");
        Activity settings = next(home);
        assertTrue(settings instanceof PaymentSettingsActivity);
        return settings;
    }

    @Test
    public void aTutorTurnsOnEmiAndAReminderAndBothAreKept() throws Exception {
        Activity home = signIn(backend, "9000000001");
        Activity settings = paymentSettings(home);
        SwitchCompat emi = settings.findViewById(R.id.emi_toggle);
        waitFor(emi::isShown);
        assertFalse(emi.isChecked());
        // Turning EMI on asks for confirmation; the positive button confirms it, and the backend's
        // ezEMIAvailable becomes 1.
        emi.setChecked(true);
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> backend.feeSettings().get("ezEMIAvailable").getAsInt() == 1);

        settings.findViewById(R.id.btn_payment_notifications).performClick();
        Activity reminders = next(settings);
        assertTrue(reminders instanceof PaymentNotificationsActivity);
        SwitchCompat threeDays = reminders.findViewById(R.id.three_days_toggle);
        assertFalse(threeDays.isChecked());
        // At first the one-day reminder is on and the three-day one is off.
        assertTrue(((SwitchCompat) reminders.findViewById(R.id.one_day_toggle)).isChecked());
        threeDays.setChecked(true);
        // option_1 saves the reminders and closes the screen, after which the key "3" under
        // notifications is 1.
        shadowOf(reminders).clickMenuItem(R.id.option_1);
        waitFor(reminders::isFinishing);
        assertEquals(1, backend.feeSettings().getAsJsonObject("notifications").get("3").getAsInt());

        // Opened again, the settings show both changes.
        Activity again = paymentSettings(home);
        // Polls until the reopened settings show EMI switched on.
        waitFor(() -> ((SwitchCompat) again.findViewById(R.id.emi_toggle)).isChecked());
        again.findViewById(R.id.btn_payment_notifications).performClick();
        Activity remindersAgain = next(again);
        assertTrue(((SwitchCompat) remindersAgain.findViewById(R.id.three_days_toggle)).isChecked());
    }

    /** The payment settings' Caretakers row, which shows to the org's owner (a tutor who is no sub-admin or caretaker). */
    @Test
    public void aTutorTurnsOnACaretakersAccess() throws Exception {
        Activity home = signIn(backend, "9000000001");
        Activity settings = paymentSettings(home);
        View caretakersRow = settings.findViewById(R.id.btn_caretakers);
        // The row must be showing for this signed-in tutor before it is clicked.
        assertTrue(caretakersRow.isShown());
        caretakersRow.performClick();
        Activity caretakers = next(settings);
        assertTrue(caretakers instanceof CaretakerSettingsActivity);
        // Waits for the caretaker list, then opens the caretaker's row through its name's
        // grandparent, as listing does for fee groups.
        waitFor(() -> texts(caretakers).contains("Kiran Das"));
        ((View) withText(caretakers, "Kiran Das").getParent().getParent()).performClick();
        Activity details = next(caretakers);
        assertTrue(details instanceof CownerDetailsActivity);
        SwitchCompat access = details.findViewById(R.id.switch_active);
        assertFalse(access.isChecked());
        // Access starts off. Switching it on and saving sets isActive to 1 on the backend's first
        // caretaker.
        access.setChecked(true);
        details.findViewById(R.id.b_save).performClick();
        waitFor(details::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        assertEquals(1, backend.caretakers().get(0).getAsJsonObject().get("isActive").getAsInt());
    }

    /** A tutor changes the tax (Tax details, Save); the payment settings opened again show it. */
    @Test
    public void aTutorChangesTheTaxAndTheSettingsOpenedAgainShowIt() throws Exception {
        Activity home = signIn(backend, "9000000001");
        Activity settings = paymentSettings(home);
        waitFor(() -> settings.findViewById(R.id.emi_toggle).isShown());
        settings.findViewById(R.id.btn_tax_details).performClick();
        Intent opened = started(settings);
        Activity tax = open(opened);
        assertTrue(tax instanceof TaxDetailsActivity);
        // The tax field shows the current 18% as 18.0.
        assertEquals("18.0", ((EditText) tax.findViewById(R.id.et_tax)).getText().toString());
        ((EditText) tax.findViewById(R.id.et_tax)).setText("12.5");
        shadowOf(tax).clickMenuItem(R.id.option_1);
        waitFor(tax::isFinishing);
        // The backend now holds 12.5, and the result is handed back before the settings are opened
        // again.
        assertEquals(12.5, backend.feeSettings().get("tax").getAsDouble(), 0.001);
        returnResult(tax, settings, opened);

        Activity again = paymentSettings(home);
        waitFor(() -> again.findViewById(R.id.emi_toggle).isShown());
        again.findViewById(R.id.btn_tax_details).performClick();
        // The reopened tax screen shows the rate with two decimals: 12.50%.
        assertTrue(texts(next(again)).contains("Tax on fees: 12.50%"));
    }

    /** Ravi's Pay fees for his due instalment (602, ₹5,000 with 18% tax): the gateway it opens, opened. */
    private Intent gatewayIntent;

    /**
     * Returns the pay fee screen at index 0 and the gateway screen at index 1, and stores the
     * gateway's intent in gatewayIntent for returnResult.
     */
    private Activity[] payFeesGateway(Activity home) throws Exception {
        openTab(home, "Profile");
        // The profile is reached through its View label on the Profile tab, so the signed-in user
        // pays their own instalment.
        withText(home, home.getString(R.string.profile_view)).performClick();
        Activity listing = listing(paymentsTab(next(home)), "Due (1)", "UNPAID");
        tapRow(listing, 0);
        sheetAction(R.id.tv_pay_fees);
        Activity payFee = next(listing);
        assertTrue(payFee instanceof PayFeeActivity);
        payFee.findViewById(R.id.b_pay).performClick();
        gatewayIntent = started(payFee);
        assertEquals(CommonOnlinePayActivity.class.getName(), gatewayIntent.getComponent().getClassName());
        // The amount goes in hundredths of a rupee: 5,900 × 100 = 590,000.
        assertEquals(590000L, gatewayIntent.getLongExtra("PARAM_AMOUNT", 0));
        // PARAM_ID carries the instalment's id as text.
        assertEquals("602", gatewayIntent.getStringExtra("PARAM_ID"));
        return new Activity[]{payFee, open(gatewayIntent)};
    }

    @Test
    public void aStudentsPayFeesEndsUnpaidAtTheGateway() throws Exception {
        Activity[] screens = payFeesGateway(signIn(backend, "9000000002"));
        // Opening the gateway screen here ends with a toast starting "Error in payment".
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error in payment"));
        // The gateway is finished by hand and its result handed back. The pay fee screen stays
        // open and 602 stays unpaid.
        screens[1].finish();
        returnResult(screens[1], screens[0], gatewayIntent);
        assertFalse(screens[0].isFinishing());
        assertEquals(0, instalment(602).get("isPaid").getAsInt());
    }

    /** Only the gateway's reported success (the test's own call) pays the instalment, online. */
    @Test
    public void aPaymentTheGatewayReportsMadeIsRecordedPaidOnline() throws Exception {
        Activity home = signIn(backend, "9000000002");
        Activity[] screens = payFeesGateway(home);
        ((com.razorpay.PaymentResultListener) screens[1]).onPaymentSuccess("pay_fee_1");
        // After onPaymentSuccess is called directly with a payment id, the handed-back result
        // closes the pay fee screen. 602 is then stored as paid Online.
        returnResult(screens[1], screens[0], gatewayIntent);
        waitFor(screens[0]::isFinishing);
        assertEquals(1, instalment(602).get("isPaid").getAsInt());
        assertEquals("Online", instalment(602).get("paymentMode").getAsString());
        // Its receipt, in the student's paid instalments, is dated the day it was paid.
        withText(home, home.getString(R.string.profile_view)).performClick();
        // The home screen is still there under the closed screens, so the profile is opened from
        // it again.
        Activity profile = next(home);
        waitFor(() -> texts(profile).stream().anyMatch(text -> text.equalsIgnoreCase("Payments")));
        withText(profile, "payments").performClick();
        waitFor(() -> texts(profile).contains("Paid (2)"));
        Activity paid = listing(profile, "Paid (2)", "PAID");
        // Formats today's date the way the listing shows dates, day, short English month and year,
        // so the receipt must carry the day of payment.
        assertTrue(texts(paid).contains(new java.text.SimpleDateFormat("dd MMM yyyy", java.util.Locale.ENGLISH).format(new java.util.Date())));
    }

    @Test
    public void aStudentSeesTheirFeesOnTheirOwnProfile() throws Exception {
        Activity home = signIn(backend, "9000000002");
        openTab(home, "Profile");
        withText(home, home.getString(R.string.profile_view)).performClick();
        Activity profile = paymentsTab(next(home));
        // The student sees their own due row, the same text the tutor sees.
        assertTrue(texts(profile).contains("Class 10 fees · ₹5,000 · 01 Dec 2026"));
        assertTrue(texts(profile).contains("Paid (1)"));
    }

    @Test
    public void aParentSeesTheirChildsFeesOnTheirOwnProfile() throws Exception {
        Activity home = signIn(backend, "9000000003");
        openTab(home, "Profile");
        withText(home, home.getString(R.string.profile_view)).performClick();
        // The parent's profile shows the child's due row through the same tab and the same Due (1)
        // wait.
        Activity profile = paymentsTab(next(home));
        assertTrue(texts(profile).contains("Class 10 fees · ₹5,000 · 01 Dec 2026"));
    }

    @Test
    public void refusalsOfTheFeeScreensAndTheBackend() throws Exception {
        Activity home = signIn(backend, "9000000001");
        // An instalment without an amount is refused with the screen's message.
        Intent addIntent = new Intent(home, AddEditInstallmentActivity.class)
                .putExtra("param_tax_type", constants.AppConstants.TaxType.FEES_EXCLUDING_TAX)
                .putExtra("param_tax_amount", 18f)
                .putExtra("param_fee_record_doj", "2026-06-01T04:30:00.000Z");
        // The extras give the tax type, an 18% rate and the fee record's joining date; no amount
        // is entered.
        Activity add = open(addIntent);
        add.findViewById(R.id.save_button).performClick();
        idle();
        assertFalse(add.isFinishing());
        // The message may show on the screen or as a toast, and either one passes.
        assertTrue(texts(add).contains("Enter the amount!") || "Enter the amount!".equals(ShadowToast.getTextOfLatestToast()));
        // So is a lone decimal point, once the date is picked.
        ((EditText) add.findViewById(R.id.et_amount)).setText(".");
        add.findViewById(R.id.tv_due_date).performClick();
        // 15 January 2031 is picked, leaving the "." amount as the only thing holding the save
        // back.
        pickDate(2031, 0, 15);
        add.findViewById(R.id.save_button).performClick();
        idle();
        assertFalse(add.isFinishing());

        // Recording a payment with no instalment closes the screen with its message.
        Activity noFee = open(new Intent(home, RecordPaymentActivity.class));
        // With no instalment in its intent the screen finishes straight away with this toast.
        assertTrue(noFee.isFinishing());
        assertEquals("Error recording the payment", ShadowToast.getTextOfLatestToast());

        // An instalment already paid is refused by the backend, and the screen stays open.
        Activity profile = studentPaymentsTab(home);
        // The paid listing is opened only to check its class; the due listing is then opened from
        // the same profile.
        Activity paid = listing(profile, "Paid (1)", "PAID");
        assertTrue(paid instanceof PaymentsListingActivity);
        Activity listing = listing(profile, "Due (1)", "UNPAID");
        tapRow(listing, 0);
        sheetAction(R.id.tv_record_payment);
        Intent opened = started(listing);
        Activity first = open(opened);
        // Both record screens are opened from the same intent, so both target the same due
        // instalment.
        Activity second = open(opened);
        waitFor(() -> texts(first).contains("₹5,900"));
        first.findViewById(R.id.b_done).performClick();
        // The first save pays the instalment and closes its screen.
        waitFor(first::isFinishing);
        waitFor(() -> texts(second).contains("₹5,900"));
        second.findViewById(R.id.b_done).performClick();
        // The backend refuses the second save, with the message shown as a toast or on screen, and
        // the screen stays open.
        waitFor(() -> "This instalment is already paid".equals(ShadowToast.getTextOfLatestToast())
                || texts(second).contains("This instalment is already paid"));
        assertFalse(second.isFinishing());
    }

    @Test
    public void aTutorMakesAFeeRecordForAStudentFromAStructure() throws Exception {
        Activity home = signIn(backend, "9000000001");
        tapToolbarItem(home, "SCREEN_ADD_FEE_RECORD");
        Activity feeRecord = next(home);
        assertTrue(feeRecord instanceof co.valmera.app.ui.tutor.feemanagement.feerecord.FeeRecordActivity);

        // Nothing filled in: the students are asked for first.
        feeRecord.findViewById(R.id.b_done).performClick();
        // Done with nothing filled in asks for the students first.
        waitFor(() -> texts(feeRecord).contains("Select the students"));

        feeRecord.findViewById(R.id.ll_select_student).performClick();
        Intent studentsIntent = started(feeRecord);
        Activity students = open(studentsIntent);
        android.widget.ListView list = students.findViewById(R.id.list_view);
        waitFor(() -> list.getCount() > 0);
        // The first student is ticked in the list's check state before Done returns the choice.
        list.setItemChecked(0, true);
        students.findViewById(R.id.b_done).performClick();
        returnResult(students, feeRecord, studentsIntent);
        assertTrue(texts(feeRecord).contains("Ravi Kumar"));

        ((EditText) feeRecord.findViewById(R.id.et_name)).setText("Annual fees");
        feeRecord.findViewById(R.id.tv_select_date).performClick();
        // Month 0 is January, so the joining date is 10 January 2027.
        pickDate(2027, 0, 10);
        feeRecord.findViewById(R.id.ll_select_fee_structure).performClick();
        Intent structuresIntent = started(feeRecord);
        Activity structures = open(structuresIntent);
        android.widget.ListView structureList = structures.findViewById(R.id.list_view);
        // The list holds exactly one structure, which is clicked through performItemClick with its
        // row view.
        waitFor(() -> structureList.getCount() == 1);
        structureList.performItemClick(structureList.getAdapter().getView(0, null, structureList), 0, 0);
        returnResult(structures, feeRecord, structuresIntent);
        assertTrue(texts(feeRecord).contains("Class 10 annual"));

        feeRecord.findViewById(R.id.b_done).performClick();
        Activity record = next(feeRecord);
        assertTrue(record instanceof PaymentsInstallmentsActivity);
        // Two instalments of 10,000 with 18% tax: on joining and six months later.
        waitFor(() -> texts(record).contains("₹23,600"));
        // The total shown before saving is 20,000 × 1.18 = 23,600; saving sends the record.
        record.findViewById(R.id.btn_save).performClick();
        waitFor(record::isFinishing);
        // The new record comes after the one the backend already held, at index 1.
        com.google.gson.JsonObject made = backend.feeRecords().get(1).getAsJsonObject();
        assertEquals("Annual fees", made.get("name").getAsString());
        assertEquals(2, made.get("userId").getAsInt());
        assertEquals(2, made.getAsJsonArray("instalments").size());
        // The second instalment is due six months after 10 January 2027, on 10 July 2027.
        assertTrue(made.getAsJsonArray("instalments").get(1).getAsJsonObject().get("dueDate").getAsString().startsWith("2027-07-10"));
    }
}

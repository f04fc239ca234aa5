/*
 * Exercises the tutor's enquiry details screen and checks each step against the enquiry the
 * backend stores. The steps are: showing the enquiry, adding and completing a demo, changing its
 * status, dialling and messaging the enquirer, viewing history, editing, converting to a student
 * and deleting. Every test starts with openEnquiry, which signs in, taps the home toolbar item for
 * the details and waits until the enquirer's name and one activity row show. rows counts the
 * activity list and stored reads the first enquiry the backend holds. inDialog, pickTime and
 * pickStatus drive the dialogs the screen opens. home is kept so the converting test can reach the
 * batch screen from it.
 */
package co.valmera.app.ui.tutor.enquiry;

import static co.valmera.app.Screens.batchFromTab;
import static co.valmera.app.Screens.idle;
import static co.valmera.app.Screens.next;
import static co.valmera.app.Screens.open;
import static co.valmera.app.Screens.signIn;
import static co.valmera.app.Screens.started;
import static co.valmera.app.Screens.tapToolbarItem;
import static co.valmera.app.Screens.texts;
import static co.valmera.app.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;

import co.valmera.app.BackendTest;
import co.valmera.app.R;
import co.valmera.app.ui.common.utils.multiitemselector.SelectMultiItemActivity;
import co.valmera.app.ui.tutor.enquiry.details.EnquiryDetailsActivity;
import co.valmera.app.ui.tutor.enquiry.details.history.EnquiryHistoryActivity;
import co.valmera.app.ui.tutor.enquiry.edit.EditEnquiryActivity;

/** An enquiry, from the tutor home's enquiry item (a link the backend sends), against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class EnquiriesTest extends BackendTest {

    /**
     * Set by openEnquiry. The converting test later opens a batch screen from it.
     */
    private Activity home;

    /** Signs the tutor in and taps the home's enquiry item: the enquiry's screen. */
    private Activity openEnquiry() throws Exception {
        home = signIn(backend, "9000000001");
        // The toolbar item is found by the screen key the backend sends, not by a visible label.
        tapToolbarItem(home, "SCREEN_ENQUIRY_DETAILS");
        Activity details = next(home);
        assertEquals(EnquiryDetailsActivity.class, details.getClass());
        // Waits for both the name and exactly one activity row, so the details and the activity
        // list have both loaded.
        waitFor(() -> texts(details).contains("Priya Nair") && rows(details) == 1);
        return details;
    }

    private static int rows(Activity details) {
        RecyclerView list = details.findViewById(R.id.rv_activities);
        // Gives 0 while the list has no adapter yet, so waitFor can poll it before the list is
        // bound.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private JsonObject stored() {
        JsonArray enquiries = backend.enquiries();
        // The first enquiry the backend holds, or null once it holds none, as after a delete.
        return enquiries.size() == 0 ? null : enquiries.get(0).getAsJsonObject();
    }

    /** The shown view of the dialog with this text. */
    private static View inDialog(Dialog dialog, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Collects every view in the dialog whose text contains the given string, ignoring case;
        // only the first match is used.
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertFalse("the sheet shows no " + text, found.isEmpty());
        View row = found.get(0);
        while (!(row.getParent() instanceof RecyclerView) && !row.isClickable()) row = (View) row.getParent();
        return row;
    }

    /** Picks the date and then the time in the pickers that the add button opens. */
    private static void pickTime(Activity details, int addButton, Calendar day, int hour, int minute) {
        details.findViewById(addButton).performClick();
        idle();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months count from 0, like DatePickerDialog's, so the fields pass across
        // unchanged. Only year, month and day are read from the calendar; the time comes from hour
        // and minute.
        datePicker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the date opens a time picker, which is now the latest dialog.
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(hour, minute);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void pickStatus(Activity details, String name) {
        details.findViewById(R.id.btn_update_status).performClick();
        idle();
        // The status sheet is the latest dialog, and the named option's row is clicked on it.
        inDialog(ShadowDialog.getLatestDialog(), name).performClick();
        idle();
    }

    @Test
    public void anEnquiryShowsItsDetailsStatusAndActivities() throws Exception {
        Activity details = openEnquiry();
        // The details list the enquirer's name and number, the batch, source, interest and note,
        // plus the existing activity, a call shown as done. The message on failure prints
        // everything shown.
        assertTrue(texts(details).toString(), texts(details).containsAll(java.util.List.of("Priya Nair", "9000000021",
                "Class 10 Maths", "Walk-in", "High interest", "Wants weekend classes", "Call", "done")));
    }

    @Test
    public void aDemoAddedWithItsTimeAndMarkedDoneIsListedAndKept() throws Exception {
        Activity details = openEnquiry();
        // Picks today's date at 09:30.
        pickTime(details, R.id.btn_add_demo, Calendar.getInstance(), 9, 30);
        // The new demo becomes the second row and shows as pending.
        waitFor(() -> rows(details) == 2 && texts(details).contains("Demo class"));
        assertTrue(texts(details).contains("pending"));

        View demoRow = details.getWindow().getDecorView().findViewById(R.id.rv_activities);
        RecyclerView list = (RecyclerView) demoRow;
        // The demo's row is found by its type label and clicked, which opens its sheet.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView type = list.getChildAt(i).findViewById(R.id.tv_activity_type);
            if (type.getText().toString().equals("Demo class")) list.getChildAt(i).performClick();
        }
        idle();
        // ll_mark_done on the sheet marks the demo done, and "pending" disappears once the list
        // refreshes.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_mark_done).performClick();
        waitFor(() -> !texts(details).contains("pending"));
        JsonArray activities = stored().getAsJsonArray("activities");
        assertEquals(2, activities.size());
        // The demo is appended after the existing activity, so it is at index 1.
        JsonObject demo = activities.get(1).getAsJsonObject();
        assertEquals("demo", demo.get("type").getAsString());
        assertEquals("done", demo.get("status").getAsString());
        // Whatever the date part, the stored time ends with a space, the picked 09:30 and zero
        // seconds.
        assertTrue(demo.get("time").getAsString().endsWith(" 09:30:00"));
    }

    @Test
    public void aStatusPickedOnTheSheetShowsItsNameAndColourAndIsKept() throws Exception {
        Activity details = openEnquiry();
        pickStatus(details, "Lost");
        // Waits for both the stored status, in lower case, and the label shown on screen.
        waitFor(() -> "lost".equals(stored().get("status").getAsString()) && texts(details).contains("Lost"));
        // Expects the status icon to be tinted #da2d2d in SRC_ATOP mode, comparing a new filter
        // with the icon's own.
        assertEquals(new PorterDuffColorFilter(Color.parseColor("#da2d2d"), PorterDuff.Mode.SRC_ATOP),
                ((ImageView) details.findViewById(R.id.iv_status)).getColorFilter());
    }

    @Test
    public void theEnquirerIsDialledAndSentAnSms() throws Exception {
        Activity details = openEnquiry();
        ComponentName dialer = new ComponentName("com.android.dialer", "com.android.dialer.Dialer");
        // Registers an activity for ACTION_DIAL with tel data in Robolectric's package manager, so
        // the dial intent has an activity to resolve to.
        shadowOf(details.getPackageManager()).addActivityIfNotPresent(dialer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_DIAL);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("tel");
        shadowOf(details.getPackageManager()).addIntentFilterForActivity(dialer, filter);

        details.findViewById(R.id.iv_call).performClick();
        Intent dial = started(details);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // ACTION_DIAL with a tel: Uri of the enquirer's number opens the dialler without placing a
        // call.
        assertEquals("tel:9000000021", dial.getDataString());

        details.findViewById(R.id.iv_sms).performClick();
        Intent sms = started(details);
        // SMS goes through the app's own compose screen, whose extras mark it as an enquiry
        // message and give the number.
        assertEquals("co.valmera.app.ui.tutor.composemessage.CreateMessageActivity", sms.getComponent().getClassName());
        assertEquals("TYPE_ENQUIRY_SMS", sms.getStringExtra("param_message_type"));
        assertEquals("9000000021", sms.getStringExtra("PARAM_ENQUIRY_MOBILE"));
        Activity compose = open(sms);
        ((EditText) compose.findViewById(R.id.et_message)).setText("Demo class on Saturday at 10");
        // option_1 is the compose screen's send action. The screen then finishes with the sent
        // toast.
        shadowOf(compose).clickMenuItem(R.id.option_1);
        waitFor(compose::isFinishing);
        assertEquals(compose.getString(R.string.sms_sent_successfully), ShadowToast.getTextOfLatestToast());
        // The message text is recorded in the stored enquiry's JSON.
        assertTrue(backend.enquiries().get(0).toString().contains("Demo class on Saturday at 10"));
    }

    @Test
    public void itsHistoryIsShownAndAnEditIsShownBackOnTheDetails() throws Exception {
        Activity details = openEnquiry();
        details.findViewById(R.id.iv_history).performClick();
        Activity history = next(details);
        assertEquals(EnquiryHistoryActivity.class, history.getClass());
        // The history's entry for the enquiry's creation shows with its description.
        waitFor(() -> texts(history).contains("Enquiry created"));
        assertTrue(texts(history).contains("Walk-in enquiry for Class 10 Maths"));

        details.findViewById(R.id.fab_edit).performClick();
        Intent editIntent = started(details);
        Activity edit = open(editIntent);
        assertEquals(EditEnquiryActivity.class, edit.getClass());
        assertEquals("Priya Nair", ((EditText) edit.findViewById(R.id.et_name)).getText().toString());
        ((EditText) edit.findViewById(R.id.et_subject)).setText("Class 10 Science");
        edit.findViewById(R.id.btn_save).performClick();
        waitFor(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The edit screen's OK result is handed back by hand, and the details then show the
        // changed subject without reopening.
        shadowOf(details).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        idle();
        assertTrue(texts(details).contains("Class 10 Science"));
        assertEquals("Class 10 Science", stored().get("subject").getAsString());
    }

    @Test
    public void aConvertedEnquirerIsAddedAsAStudentToThePickedBatch() throws Exception {
        Activity details = openEnquiry();
        pickStatus(details, "Converted");
        // Choosing Converted makes the details start the batch picker, so the test waits until
        // that intent is queued.
        waitFor(() -> shadowOf(details).peekNextStartedActivity() != null);
        Intent selectIntent = started(details);
        Activity select = open(selectIntent);
        assertEquals(SelectMultiItemActivity.class, select.getClass());
        // Ticks the batch by clicking the touchable check box whose label matches it.
        for (View view : select.findViewById(R.id.items_layout).getTouchables()) {
            if (view instanceof CheckBox && ((CheckBox) view).getText().toString().equals("Class 10 Maths")) view.performClick();
        }
        select.findViewById(R.id.btn_done).performClick();
        shadowOf(details).receiveResult(selectIntent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        // Once the picked batch comes back, the toast confirms the student was added and the
        // details show the batch.
        waitFor(() -> "Student added".equals(ShadowToast.getTextOfLatestToast()) && texts(details).contains("Class 10 Maths"));

        // Opens the batch screen through the home screen kept by openEnquiry.
        Activity batch = batchFromTab(home);
        waitFor(() -> texts(batch).contains("Students"));
        ((ViewPager) batch.findViewById(R.id.view_pager)).setCurrentItem(1);
        waitFor(() -> texts(batch).contains("Priya Nair"));
    }

    @Test
    public void deletingAfterTheConfirmationRemovesItAndClosesWithItsResult() throws Exception {
        Activity details = openEnquiry();
        // item_delete asks for confirmation first, and only the positive button deletes.
        shadowOf(details).clickMenuItem(R.id.item_delete);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(details::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        // The backend holds no enquiries afterwards, so stored would now return null.
        assertEquals(0, backend.enquiries().size());
    }

    @Test
    public void theRulesTheJobsRestOn() throws Exception {
        Activity details = openEnquiry();
        // A time that another activity already takes is refused and the time is asked again.
        Calendar day = Calendar.getInstance();
        // Only the date is set here: 2 June 2026. pickTime adds 11:00 from its own arguments.
        day.set(2026, Calendar.JUNE, 2);
        pickTime(details, R.id.btn_add_call, day, 11, 0);
        assertEquals(details.getString(R.string.enquiry_time_alert_msg), ShadowToast.getTextOfLatestToast());
        // After the refusal toast the time picker shows again. Dismissing it leaves only the
        // original activity stored.
        assertTrue(ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(1, stored().getAsJsonArray("activities").size());

        // Cancelling the delete confirmation keeps the enquiry and the screen.
        shadowOf(details).clickMenuItem(R.id.item_delete);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(details.isFinishing());
        // After the cancel the screen is still open and the backend still holds the enquiry.
        assertNotNull(stored());

        // Back without a change reports no change.
        details.onBackPressed();
        // Back with nothing changed sets RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(details).getResultCode());

        // The screen opened without an enquiry closes with its message.
        Activity empty = open(new Intent(details, EnquiryDetailsActivity.class));
        // Opened with no enquiry in its intent, the screen finishes straight away and shows its
        // display error toast.
        assertTrue(empty.isFinishing());
        assertEquals(details.getString(R.string.enquiry_display_error), ShadowToast.getTextOfLatestToast());
    }
}

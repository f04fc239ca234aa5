/*
 * Tests sign a tutor in and drive the home screen's tabs under Robolectric, polling with waitFor
 * because the screens load from the backend asynchronously. The batches test only waits for a
 * batch row to appear. The create-event test goes from the timetable's add button through the
 * event name, the batch selector, the date and time dialogs and saving, then returns RESULT_OK to
 * the home so it relists the new event. Robolectric does not pass results between activities, so
 * the test keeps each starting intent and hands each result back by hand. The last test checks
 * that a time already past is refused with a toast.
 */
package co.valmera.app.ui.tutor.home;

import static co.valmera.app.Screens.open;
import static co.valmera.app.Screens.openTab;
import static co.valmera.app.Screens.signIn;
import static co.valmera.app.Screens.started;
import static co.valmera.app.Screens.texts;
import static co.valmera.app.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import co.valmera.app.BackendTest;
import co.valmera.app.R;
import co.valmera.app.ui.tutor.home.timetable.create.CreateEventActivity;

/** The tutor home's batches and timetable tabs, driven from sign-in against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class TutorHomeTabsTest extends BackendTest {

    private Activity signInTutor() throws Exception {
        // Checking the type here makes the test fail early, before any later view lookup runs
        // against a screen other than the tutor home.
        Activity home = signIn(backend, "9000000001");
        assertTrue(home instanceof HomeActivity);
        return home;
    }

    @Test
    public void theBatchesTabListsTheTutorsBatchesFromTheBackend() throws Exception {
        Activity home = signInTutor();
        openTab(home, "Batches");
        // The row text is matched literally as the list renders it, including "1 students".
        waitFor(() -> texts(home).contains("Class 10 Maths") && texts(home).contains("1 students"));
    }

    /** The timetable tab's add button, on the create-event screen. */
    private Activity openCreateEvent(Activity home) throws Exception {
        openTab(home, "Timetable");
        home.findViewById(R.id.fab).performClick();
        // Peeking leaves the intent queued, so the create-event test can still take it with
        // getNextStartedActivity and later answer it with the saved event's result.
        Activity createEvent = open(shadowOf(home).peekNextStartedActivity());
        assertTrue(createEvent instanceof CreateEventActivity);
        return createEvent;
    }

    /** Picks the date and then the time in the pickers that the time field opens. */
    private static void pickTime(Activity createEvent, Calendar day, int hour, int minute) {
        createEvent.findViewById(R.id.date_time_field).performClick();
        // Idling the main looper runs the click's posted work so the date dialog exists before
        // getLatestDialog reads it. The same applies after each OK, because the date picker's OK
        // is what opens the time picker.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, which is the month form that DatePickerDialog.updateDate
        // takes.
        datePicker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(hour, minute);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anEventCreatedFromTheTimetableIsStoredAndListed() throws Exception {
        Activity home = signInTutor();
        Activity createEvent = openCreateEvent(home);
        // This takes the intent that openCreateEvent only peeked at, and it is needed at the end
        // to deliver the create-event result to the home.
        Intent createIntent = shadowOf(home).getNextStartedActivity();
        ((EditText) createEvent.findViewById(R.id.event_name)).setText("Algebra revision");

        createEvent.findViewById(R.id.batch_field).performClick();
        // The selector starts asynchronously, so the test waits until an intent is queued before
        // taking it with started.
        waitFor(() -> shadowOf(createEvent).peekNextStartedActivity() != null);
        Intent selectorIntent = started(createEvent);
        Activity selector = open(selectorIntent);
        for (View view : selector.findViewById(R.id.items_layout).getTouchables()) {
            if (view instanceof CheckBox && ((CheckBox) view).getText().toString().equals("Class 10 Maths")) view.performClick();
        }
        selector.findViewById(R.id.btn_done).performClick();
        // The selector's result goes back against the same intent that started it, as the
        // activity-result contract requires.
        shadowOf(createEvent).receiveResult(selectorIntent, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
        assertEquals("Class 10 Maths", ((TextView) createEvent.findViewById(R.id.batch_field)).getText().toString());

        // Using tomorrow keeps 10:30 in the future whatever time the test runs, so the past-time
        // check cannot refuse it.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        pickTime(createEvent, tomorrow, 10, 30);
        createEvent.findViewById(R.id.save_button).performClick();
        // Saving goes through the backend, so the test waits for the screen to finish before it
        // reads the result code.
        waitFor(createEvent::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(createEvent).getResultCode());

        // The home refreshes its timetable when it gets RESULT_OK for the create intent, and an
        // empty intent is enough for that.
        shadowOf(home).receiveResult(createIntent, Activity.RESULT_OK, new Intent());
        // The event's row must be a single text that contains the picked time and ends with the
        // chosen batch.
        waitFor(() -> texts(home).contains("Algebra revision")
                && texts(home).stream().anyMatch(t -> t.contains("10:30") && t.endsWith("Class 10 Maths")));
    }

    @Test
    public void aTimeAlreadyPastIsRefused() throws Exception {
        Activity createEvent = openCreateEvent(signInTutor());
        // Midnight today is never after the current moment, so the screen must refuse this time.
        pickTime(createEvent, Calendar.getInstance(), 0, 0);
        assertEquals(createEvent.getString(R.string.event_time_after_current_time), ShadowToast.getTextOfLatestToast());
        // After the refusal the field still shows its select-time prompt rather than a time.
        assertEquals(createEvent.getString(R.string.select_time),
                ((TextView) createEvent.findViewById(R.id.date_time_field)).getText().toString());
    }
}

/*
 * Robolectric tests that drive the tutor's batch screens against the backend inherited from
 * BackendTest, each starting from a sign-in with the tutor's number. The private helpers chain:
 * openBatch reaches the batch screen, openTimings opens its calendar from there, and
 * createPhysicsClass fills the create form through pickTime and pick before saving. Robolectric
 * does not pass results between activities on its own. So where a screen is opened for a result,
 * the code takes the started intent, opens it, and hands the finished screen's result back to the
 * opener with receiveResult. waitFor and idle let the asynchronous backend loads land before any
 * text is checked.
 */
package co.valmera.app.ui.tutor.batchdetails;

import static co.valmera.app.Screens.batchFromTab;
import static co.valmera.app.Screens.idle;
import static co.valmera.app.Screens.next;
import static co.valmera.app.Screens.open;
import static co.valmera.app.Screens.showPage;
import static co.valmera.app.Screens.signIn;
import static co.valmera.app.Screens.tap;
import static co.valmera.app.Screens.started;
import static co.valmera.app.Screens.texts;
import static co.valmera.app.Screens.waitFor;
import static co.valmera.app.Screens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import co.valmera.app.BackendTest;
import co.valmera.app.R;
import co.valmera.app.ui.common.deeplink.NotificationLandingActivity;
import co.valmera.app.ui.tutor.batchTimings.batchTimingsWithCalender.BatchTimingsWithCalender;
import co.valmera.app.ui.tutor.batchdetails.students.RequestedStudentsActivity;
import co.valmera.app.ui.tutor.batchdetails.students.addstudent.AddStudentsActivity;
import co.valmera.app.ui.tutor.createbatch.selectitem.SelectActivity;
import co.valmera.app.ui.tutor.createclass.CreateClassActivity;
import co.valmera.app.ui.tutor.createclass.UpdateClassActivity;

/** A batch's screen, its students (join requests, adding), its timings calendar, and creating and editing a class, from the tutor's sign-in. */
@RunWith(RobolectricTestRunner.class)
public class BatchesAndClassesTest extends BackendTest {

    /** The tutor home's Batches tab, then the batch's card: the batch's screen. */
    private Activity openBatch() throws Exception {
        // Signs in with the tutor's number; the tests below that need another screen of the same
        // batch all start here.
        Activity home = signIn(backend, "9000000001");
        Activity details = batchFromTab(home);
        assertTrue(details instanceof BatchDetailsActivity);
        // The batch screen's contents load after it opens, so the tab label is awaited before any
        // test looks at the screen.
        waitFor(() -> texts(details).contains("Students"));
        return details;
    }

    /** From the batch's overview tab, its timings calendar. */
    private Activity openTimings(Activity details) throws Exception {
        // The timings button sits on the overview tab, which is the page the batch screen opens
        // on.
        details.findViewById(R.id.btn_timings).performClick();
        Activity timings = next(details);
        assertTrue(timings instanceof BatchTimingsWithCalender);
        return timings;
    }

    /** Opens the pick list that the view opens and picks the item with this name; the answer goes back to the screen. */
    private static void pick(Activity screen, int viewId, String name) throws Exception {
        // The pick list is the one the screen has loaded from the backend by the tap: tap again until it has come.
        Intent request = null;
        // Stays null if the loop never runs; the assertion after the loop then fails instead of a
        // later call throwing.
        Activity select = null;
        // Retries for up to 10 seconds, sleeping 50 ms between rounds. Each round drains the main
        // looper, taps again and opens the newly started intent. The loop stops as soon as the
        // opened list has at least one item.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            idle();
            screen.findViewById(viewId).performClick();
            // Overwritten each round, so the result delivered below goes to the request from the
            // last tap, the one whose list was loaded.
            request = started(screen);
            select = open(request);
            android.widget.ListAdapter items = ((ListView) select.findViewById(R.id.list_view)).getAdapter();
            if (items != null && items.getCount() > 0) break;
        }
        assertTrue(select instanceof SelectActivity);
        ListView list = select.findViewById(R.id.list_view);
        // The adapter may already have items while the ListView has not yet laid out rows to
        // click, so the rows are awaited separately.
        waitFor(() -> list.getChildCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The name is compared with the adapter item itself, so the items are expected to be
            // plain strings; a name that matches nothing leaves the pick list open, and the next
            // assertion fails.
            if (name.equals(list.getAdapter().getItem(i))) list.performItemClick(list.getChildAt(i), i, i);
        }
        // Picking an item finishes the pick list straight away, with no waiting.
        assertTrue(select.isFinishing());
        // Delivers the pick list's own result code and intent to the screen, as Android would
        // through onActivityResult.
        shadowOf(screen).receiveResult(request, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        idle();
    }

    /** Taps the view and sets the time picker that it opens. */
    private static void pickTime(Activity screen, int viewId, int hour, int minute) {
        screen.findViewById(viewId).performClick();
        idle();
        // Assumes the tap opened a dialog synchronously and that this dialog is the newest one
        // shown.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Hours are on a 24-hour clock here: 18, 20 becomes the "06:20 PM" that the create test
        // checks.
        picker.updateTime(hour, minute);
        // Only the positive button hands the time to the screen; updateTime alone does not confirm
        // it.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The calendar's add button: a weekly Physics class for the selected day from 18:20 to 19:50, saved and shown in the timings. */
    private Activity createPhysicsClass(Activity timings) throws Exception {
        timings.findViewById(R.id.add_button).performClick();
        Intent createIntent = started(timings);
        Activity create = open(createIntent);
        assertTrue(create instanceof CreateClassActivity);
        // The selected day's row gives the class its start and end.
        waitFor(() -> create.findViewById(R.id.tv_day_start) != null);
        pickTime(create, R.id.tv_day_start, 18, 20);
        pickTime(create, R.id.tv_day_end, 19, 50);
        // Both times are shown in 12-hour form: 18:20 as 06:20 PM and 19:50 as 07:50 PM.
        assertTrue(texts(create).containsAll(List.of("06:20 PM", "07:50 PM")));
        // The subject and faculty are picked after the times, and each pick waits for its list to
        // come from the backend.
        pick(create, R.id.ll_select_subject, "Physics");
        pick(create, R.id.ll_select_faculty, "Asha Rao");
        create.findViewById(R.id.btn_save).performClick();
        // Saving goes through the backend, so the form finishes asynchronously.
        waitFor(create::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        // Passes RESULT_OK with the create form's own result intent, which is what makes the
        // calendar reload.
        shadowOf(timings).receiveResult(createIntent, Activity.RESULT_OK, shadowOf(create).getResultIntent());
        waitFor(() -> texts(timings).contains("Physics"));
        return timings;
    }

    @Test
    public void aBatchFromTheBatchesTabShowsItsNameTabsAndStudents() throws Exception {
        Activity details = openBatch();
        List<String> shown = texts(details);
        assertTrue(shown.contains("Class 10 Maths"));
        assertTrue(shown.containsAll(List.of("Overview", "Students", "Attendance", "Homework", "Announcements", "Tests")));
        // The tab list is fixed: a live classes tab must not appear for this batch.
        assertFalse(shown.contains("Live classes"));
        ViewPager pager = details.findViewById(R.id.view_pager);
        // Page 1 is the Students tab, whose rows load on their own after the page is shown.
        pager.setCurrentItem(1);
        waitFor(() -> texts(details).contains("Ravi Kumar"));
    }

    @Test
    public void theTimingsShowTheBatchsClassesOfTheSelectedDay() throws Exception {
        Activity timings = openTimings(openBatch());
        // The seeded class loads asynchronously; its time range and faculty are checked once its
        // subject is present.
        waitFor(() -> texts(timings).contains("Mathematics"));
        assertTrue(texts(timings).contains("10:00 AM - 11:00 AM"));
        assertTrue(texts(timings).contains("Asha Rao"));
    }

    @Test
    public void aWeeklyClassCreatedForTheDayIsSavedWithItsOwnTimeAndShownInTheTimings() throws Exception {
        Activity timings = createPhysicsClass(openTimings(openBatch()));
        // The new class appears alongside the seeded one, not in place of it, with the range built
        // from the times picked in createPhysicsClass.
        assertTrue(texts(timings).containsAll(List.of("Mathematics", "06:20 PM - 07:50 PM")));
    }

    @Test
    public void aClassWithoutSubjectAndFacultyIsRefused() throws Exception {
        Activity timings = openTimings(openBatch());
        timings.findViewById(R.id.add_button).performClick();
        Activity create = next(timings);
        create.findViewById(R.id.btn_save).performClick();
        idle();
        assertEquals("Please select subject and faculty", ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());
    }

    @Test
    public void aClassWhoseTimeIsChangedShowsTheNewTime() throws Exception {
        Activity timings = createPhysicsClass(openTimings(openBatch()));
        // The Physics class's options (after the Mathematics one): Edit class.
        androidx.recyclerview.widget.RecyclerView list = timings.findViewById(R.id.timings_list);
        // The scan keeps the last row that holds the text; if none does, the click below throws a
        // NullPointerException.
        View physicsRow = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            list.getChildAt(i).findViewsWithText(found, "Physics", View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) physicsRow = list.getChildAt(i);
        }
        physicsRow.findViewById(R.id.iv_timing_options).performClick();
        idle();
        // The options sheet is taken to be the fragment added last to the support fragment
        // manager.
        DialogFragment sheet = (DialogFragment) ((AppCompatActivity) timings).getSupportFragmentManager()
                .getFragments().get(((AppCompatActivity) timings).getSupportFragmentManager().getFragments().size() - 1);
        ArrayList<View> edit = new ArrayList<>();
        sheet.requireView().findViewsWithText(edit, "Edit class", View.FIND_VIEWS_WITH_TEXT);
        // The first view that carries the text is clicked; an empty list here throws
        // IndexOutOfBoundsException.
        edit.get(0).performClick();
        Intent updateIntent = started(timings);
        Activity update = open(updateIntent);
        assertTrue(update instanceof UpdateClassActivity);

        // The update screen uses other view ids for its times than the create screen does. 16:00
        // and 17:30 should appear as "04:00 PM - 05:30 PM".
        pickTime(update, R.id.layout_start_time, 16, 0);
        pickTime(update, R.id.layout_end_time, 17, 30);
        update.findViewById(R.id.btn_save).performClick();
        waitFor(update::isFinishing);
        // An empty intent is passed as the result; the calendar reloads from the backend, not from
        // extras.
        shadowOf(timings).receiveResult(updateIntent, Activity.RESULT_OK, new Intent());
        waitFor(() -> texts(timings).contains("04:00 PM - 05:30 PM"));
    }

    /** The row of the shown list that has this text. */
    private static View row(Activity screen, String text) {
        // withText is expected to find the view showing this text.
        View row = withText(screen, text);
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) row = (View) row.getParent();
        return row;
    }

    @Test
    public void aJoinRequestIsAcceptedIntoTheStudentsAndAnotherDeclined() throws Exception {
        Activity home = signIn(backend, "9000000001");
        // The tutor taps a join request's push: the home's batches tab opens the batch on its requests.
        Activity landing = open(new Intent(home, NotificationLandingActivity.class)
                .putExtra("param_json_object", "{\"type\": \"BATCH_REQUEST\", \"batchCode\": \"MATH10\"}"));
        Activity notified = next(landing);
        // Each screen in the chain starts the next one after loading, so the started activity is
        // awaited before next takes it.
        waitFor(() -> shadowOf(notified).peekNextStartedActivity() != null);
        Activity details = next(notified);
        assertTrue(details instanceof BatchDetailsActivity);
        // The batch screen, opened this way, starts the requests screen itself.
        waitFor(() -> shadowOf(details).peekNextStartedActivity() != null);
        Activity requests = next(details);
        assertTrue(requests instanceof RequestedStudentsActivity);
        waitFor(() -> texts(requests).containsAll(List.of("Kiran Das", "Anil Verma")));
        row(requests, "Kiran Das").findViewById(R.id.btn_accept).performClick();
        // Accepting removes only that row; the other request must still be listed.
        waitFor(() -> !texts(requests).contains("Kiran Das") && texts(requests).contains("Anil Verma"));
        row(requests, "Anil Verma").findViewById(R.id.btn_decline).performClick();
        // Once the last request is declined, the list's empty message shows.
        waitFor(() -> texts(requests).contains("No new requests"));

        // Back on the batch screen, its Students tab lists the accepted student.
        requests.finish();
        showPage(details, "Students");
        waitFor(() -> texts(details).containsAll(List.of("Ravi Kumar", "Kiran Das")));
        // The declined student must not have joined the batch.
        assertFalse(texts(details).contains("Anil Verma"));
    }

    @Test
    public void twoStudentsAddedFromTheOverviewAreTheBatchsStudentsAndNoneIsRefused() throws Exception {
        Activity details = openBatch();
        details.findViewById(R.id.btn_add_students).performClick();
        Intent addIntent = started(details);
        Activity add = open(addIntent);
        assertTrue(add instanceof AddStudentsActivity);
        waitFor(() -> texts(add).contains("Class 9 Science"));
        // Tapping the other batch lists its students to pick from.
        tap(add, "Class 9 Science");
        waitFor(() -> texts(add).containsAll(List.of("Kiran Das", "Anil Verma")));
        tap(add, "Save and continue");
        idle();
        // Saving with no student ticked is refused by a toast, and the screen stays open.
        assertEquals("Select at least one student!!", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        tap(add, "Kiran Das");
        tap(add, "Anil Verma");
        tap(add, "Save and continue");
        waitFor(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // The result carries exactly the two ticked students under "param_added_students".
        assertEquals(2, shadowOf(add).getResultIntent().getParcelableArrayListExtra("param_added_students").size());
        shadowOf(details).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        // One student already in the batch plus the two added gives the "3 students" on the
        // overview.
        waitFor(() -> texts(details).contains("3 students"));
        showPage(details, "Students");
        // The backend holds them: the tab counts three and lists them (as many rows as the screen shows).
        waitFor(() -> texts(details).containsAll(List.of("Active students: 3 · Inactive students: 0", "Ravi Kumar", "Kiran Das")));
    }

    @Test
    public void aStudentsProfileFromTheBatchListsTheirBatchesWithProgress() throws Exception {
        Activity details = openBatch();
        ((ViewPager) details.findViewById(R.id.view_pager)).setCurrentItem(1);
        waitFor(() -> texts(details).contains("Ravi Kumar"));
        View row = withText(details, "Ravi Kumar");
        while (!row.isClickable()) row = (View) row.getParent();
        row.performClick();
        Activity profile = next(details);
        TabLayout tabs = profile.findViewById(R.id.profileTabs);
        waitFor(() -> tabs.getTabCount() > 1);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // The tab text is a CharSequence, so contentEquals compares it; the match is
            // case-sensitive.
            if ("batches".contentEquals(tabs.getTabAt(i).getText())) ((ViewPager) profile.findViewById(R.id.viewPager)).setCurrentItem(i);
        }
        waitFor(() -> texts(profile).contains("Attendance: 92%"));
        assertTrue(texts(profile).contains("Class 10 Maths"));

        // Its edit: each row offers to remove the student from that batch, which the backend does.
        profile.findViewById(R.id.editFab).performClick();
        waitFor(() -> texts(profile).contains("Remove from batch"));
        // Clicks the first view found with this text, that is, the first row's remove action.
        withText(profile, "Remove from batch").performClick();
        waitFor(() -> !texts(profile).contains("Class 10 Maths"));
    }
}

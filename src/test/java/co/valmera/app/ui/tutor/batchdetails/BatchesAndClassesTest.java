package co.valmera.app.ui.tutor.batchdetails;

import static co.valmera.app.Screens.idle;
import static co.valmera.app.Screens.next;
import static co.valmera.app.Screens.open;
import static co.valmera.app.Screens.openTab;
import static co.valmera.app.Screens.signIn;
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
import co.valmera.app.ui.tutor.batchTimings.batchTimingsWithCalender.BatchTimingsWithCalender;
import co.valmera.app.ui.tutor.createbatch.selectitem.SelectActivity;
import co.valmera.app.ui.tutor.createclass.CreateClassActivity;
import co.valmera.app.ui.tutor.createclass.UpdateClassActivity;

/** A batch's screen, its timings calendar, and creating and editing a class, from the tutor's sign-in. */
@RunWith(RobolectricTestRunner.class)
public class BatchesAndClassesTest extends BackendTest {

    /** The tutor home's Batches tab, then the batch's card: the batch's screen. */
    private Activity openBatch() throws Exception {
        Activity home = signIn(backend, "9000000001");
        openTab(home, "Batches");
        waitFor(() -> home.findViewById(R.id.batch_card) != null);
        home.findViewById(R.id.batch_card).performClick();
        Activity details = next(home);
        assertTrue(details instanceof BatchDetailsActivity);
        waitFor(() -> texts(details).contains("Students"));
        return details;
    }

    /** From the batch's overview tab, its timings calendar. */
    private Activity openTimings(Activity details) throws Exception {
        details.findViewById(R.id.btn_timings).performClick();
        Activity timings = next(details);
        assertTrue(timings instanceof BatchTimingsWithCalender);
        return timings;
    }

    /** Opens the pick list that the view opens and picks the item with this name; the answer goes back to the screen. */
    private static void pick(Activity screen, int viewId, String name) throws Exception {
        // The pick list is the one the screen has loaded from the backend by the tap: tap again until it has come.
        Intent request = null;
        Activity select = null;
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            idle();
            screen.findViewById(viewId).performClick();
            request = started(screen);
            select = open(request);
            android.widget.ListAdapter items = ((ListView) select.findViewById(R.id.list_view)).getAdapter();
            if (items != null && items.getCount() > 0) break;
        }
        assertTrue(select instanceof SelectActivity);
        ListView list = select.findViewById(R.id.list_view);
        waitFor(() -> list.getChildCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) list.performItemClick(list.getChildAt(i), i, i);
        }
        assertTrue(select.isFinishing());
        shadowOf(screen).receiveResult(request, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        idle();
    }

    /** The calendar's add button: a Physics class for the selected day, saved and shown in the timings. */
    private Activity createPhysicsClass(Activity timings) throws Exception {
        timings.findViewById(R.id.add_button).performClick();
        Intent createIntent = started(timings);
        Activity create = open(createIntent);
        assertTrue(create instanceof CreateClassActivity);
        pick(create, R.id.ll_select_subject, "Physics");
        pick(create, R.id.ll_select_faculty, "Asha Rao");
        create.findViewById(R.id.btn_save).performClick();
        waitFor(create::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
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
        assertFalse(shown.contains("Live classes"));
        ViewPager pager = details.findViewById(R.id.view_pager);
        pager.setCurrentItem(1);
        waitFor(() -> texts(details).contains("Ravi Kumar"));
    }

    @Test
    public void theTimingsShowTheBatchsClassesOfTheSelectedDay() throws Exception {
        Activity timings = openTimings(openBatch());
        waitFor(() -> texts(timings).contains("Mathematics"));
        assertTrue(texts(timings).contains("10:00 AM - 11:00 AM"));
        assertTrue(texts(timings).contains("Asha Rao"));
    }

    @Test
    public void aClassCreatedForTheDayIsSavedAndShownInTheTimings() throws Exception {
        Activity timings = createPhysicsClass(openTimings(openBatch()));
        assertTrue(texts(timings).contains("Mathematics"));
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
        // The Physics class's options (after the Mathematics one at the same time): Edit class.
        androidx.recyclerview.widget.RecyclerView list = timings.findViewById(R.id.timings_list);
        View physicsRow = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            list.getChildAt(i).findViewsWithText(found, "Physics", View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) physicsRow = list.getChildAt(i);
        }
        physicsRow.findViewById(R.id.iv_timing_options).performClick();
        idle();
        DialogFragment sheet = (DialogFragment) ((AppCompatActivity) timings).getSupportFragmentManager()
                .getFragments().get(((AppCompatActivity) timings).getSupportFragmentManager().getFragments().size() - 1);
        ArrayList<View> edit = new ArrayList<>();
        sheet.requireView().findViewsWithText(edit, "Edit class", View.FIND_VIEWS_WITH_TEXT);
        edit.get(0).performClick();
        Intent updateIntent = started(timings);
        Activity update = open(updateIntent);
        assertTrue(update instanceof UpdateClassActivity);

        update.findViewById(R.id.layout_start_time).performClick();
        idle();
        TimePickerDialog start = (TimePickerDialog) ShadowDialog.getLatestDialog();
        start.updateTime(16, 0);
        start.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        update.findViewById(R.id.layout_end_time).performClick();
        idle();
        TimePickerDialog end = (TimePickerDialog) ShadowDialog.getLatestDialog();
        end.updateTime(17, 30);
        end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        update.findViewById(R.id.btn_save).performClick();
        waitFor(update::isFinishing);
        shadowOf(timings).receiveResult(updateIntent, Activity.RESULT_OK, new Intent());
        waitFor(() -> texts(timings).contains("04:00 PM - 05:30 PM"));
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
            if ("batches".contentEquals(tabs.getTabAt(i).getText())) ((ViewPager) profile.findViewById(R.id.viewPager)).setCurrentItem(i);
        }
        waitFor(() -> texts(profile).contains("Attendance: 92%"));
        assertTrue(texts(profile).contains("Class 10 Maths"));

        // Its edit: each row offers to remove the student from that batch, which the backend does.
        profile.findViewById(R.id.editFab).performClick();
        waitFor(() -> texts(profile).contains("Remove from batch"));
        withText(profile, "Remove from batch").performClick();
        waitFor(() -> !texts(profile).contains("Class 10 Maths"));
    }
}

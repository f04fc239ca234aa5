/*
 * Drives a tutor's Tests flows from the Maths batch against the backend. mathsBatch signs the
 * tutor in and opens the batch from the Batches tab, and testsTab then moves to its Tests page.
 * Each test follows the screens as a user would. Screens are opened one at a time with open or
 * next, so whenever one screen returns a result, the test passes it back with receiveResult. Each
 * check then waits until the backend's data shows up as on-screen text.
 */
package co.valmera.app.ui.tutor.testdetails;

import static co.valmera.app.Screens.showPage;
import static co.valmera.app.Screens.tap;
import static co.valmera.app.Screens.idle;
import static co.valmera.app.Screens.open;
import static co.valmera.app.Screens.signIn;
import static co.valmera.app.Screens.started;
import static co.valmera.app.Screens.next;
import static co.valmera.app.Screens.openTab;
import static co.valmera.app.Screens.texts;
import static co.valmera.app.Screens.waitFor;
import static co.valmera.app.Screens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;


import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import co.valmera.app.BackendTest;
import co.valmera.app.R;
import co.valmera.app.ui.tutor.batchdetails.BatchDetailsActivity;
import co.valmera.app.ui.tutor.createtest.CreateTestActivity;
import co.valmera.app.ui.tutor.testdetails.testupdate.UpdateTestActivity;

/** Tests from a batch's Tests tab: a new test, a test's performance, its marks and time, and a student's results. */
@RunWith(RobolectricTestRunner.class)
public class TestsTest extends BackendTest {

    /** The tutor's Maths batch, from the home's Batches tab. */
    private Activity mathsBatch() throws Exception {
        Activity home = signIn(backend, "9000000001");
        openTab(home, "Batches");
        // openFrom keeps tapping views that show the batch name until one of them opens
        // BatchDetailsActivity, because the same name can show elsewhere on the home.
        return co.valmera.app.Screens.openFrom(home, "Class 10 Maths", BatchDetailsActivity.class);
    }

    private Activity testsTab() throws Exception {
        Activity batch = mathsBatch();
        // showPage waits until the pager has more than one page before it chooses the one titled
        // Tests, and the next wait ensures the backend's test list has arrived.
        showPage(batch, "Tests");
        waitFor(() -> texts(batch).contains("Algebra unit test"));
        return batch;
    }

    @Test
    public void theTutorCreatesATestForTheBatchAndTheBatchListsIt() throws Exception {
        Activity batch = testsTab();
        // The batch screen's action button shows on the tab.
        waitFor(() -> batch.findViewById(R.id.fab_batch_details).isShown());
        batch.findViewById(R.id.fab_batch_details).performClick();
        // The intent is kept so that the create screen's result can later be handed back against
        // it; started fails the test if the button opened no screen.
        Intent createIntent = started(batch);
        Activity create = open(createIntent);
        assertTrue(create instanceof CreateTestActivity);
        ((EditText) create.findViewById(R.id.et_test_name)).setText("Mid-term test");
        ((EditText) create.findViewById(R.id.et_max_marks)).setText("80");
        create.findViewById(R.id.btn_next).performClick();
        // The submit button only exists once Next has moved to the form's next step, so the test
        // waits for it to be non-null before tapping it.
        waitFor(() -> create.findViewById(R.id.btn_submit) != null);
        create.findViewById(R.id.btn_submit).performClick();
        waitFor(create::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        // Screens are built one by one, so the create screen's result never reaches the batch on
        // its own; delivering it here is what leads the batch to list the new test.
        shadowOf(batch).receiveResult(createIntent, Activity.RESULT_OK, shadowOf(create).getResultIntent());
        waitFor(() -> texts(batch).contains("Mid-term test"));
    }

    @Test
    public void anotherSubjectPickedAfterGoingBackListsItsOwnChapters() throws Exception {
        Activity batch = testsTab();
        waitFor(() -> batch.findViewById(R.id.fab_batch_details).isShown());
        batch.findViewById(R.id.fab_batch_details).performClick();
        Activity create = open(started(batch));
        ((EditText) create.findViewById(R.id.et_test_name)).setText("Unit test");
        ((EditText) create.findViewById(R.id.et_max_marks)).setText("50");
        // With the online mode chosen, Next is expected to show a subject list with Physics in it.
        // Picking Mathematics then lists that subject's chapters.
        create.findViewById(R.id.rb_online).performClick();
        create.findViewById(R.id.btn_next).performClick();
        waitFor(() -> texts(create).contains("Physics"));
        withText(create, "Mathematics").performClick();
        create.findViewById(R.id.btn_done).performClick();
        waitFor(() -> texts(create).contains("Quadratic equations"));

        // Going back returns to the subject list. The check after picking Physics proves that
        // Mathematics' chapters, such as Quadratic equations, are no longer shown.
        create.onBackPressed();
        waitFor(() -> texts(create).contains("Physics"));
        withText(create, "Physics").performClick();
        create.findViewById(R.id.btn_done).performClick();
        waitFor(() -> texts(create).contains("Light"));
        assertTrue(!texts(create).contains("Quadratic equations"));
    }

    @Test
    public void theTutorSeesEachStudentsMarksChangesThemAndMovesTheTest() throws Exception {
        Activity batch = testsTab();
        tap(batch, "Algebra unit test");
        Intent performanceIntent = started(batch);
        Activity performance = open(performanceIntent);
        assertTrue(performance instanceof TestPerformanceActivity);
        waitFor(() -> texts(performance).contains("Ravi Kumar"));
        assertTrue(texts(performance).contains("42"));

        ((EditText) performance.findViewById(R.id.et_marks)).setText("45");
        performance.findViewById(R.id.btn_save_marks).performClick();
        // One student appeared, so the average and the highest both become the new 45, out of the
        // test's maximum of 50.
        waitFor(() -> texts(performance).contains("Appeared: 1 of 1 · Average 45 · Highest 45 · Out of 50"));

        shadowOf(performance).clickMenuItem(R.id.option_edit);
        Intent updateIntent = started(performance);
        Activity update = open(updateIntent);
        assertTrue(update instanceof UpdateTestActivity);
        update.findViewById(R.id.btn_next).performClick();
        waitFor(() -> update.findViewById(R.id.tv_test_date) != null);
        update.findViewById(R.id.tv_test_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at zero, so 3 is April, and the batch is later checked for 20
        // Apr 2026.
        picker.updateDate(2026, 3, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        update.findViewById(R.id.btn_submit).performClick();
        waitFor(update::isFinishing);
        // The update screen must finish with result code 5022. The test forwards that same code to
        // the performance screen.
        assertEquals(5022, shadowOf(update).getResultCode());

        // Given that code, the performance screen finishes itself. The batch then gets a cancelled
        // result with no data and is expected to show the moved date.
        shadowOf(performance).receiveResult(updateIntent, 5022, shadowOf(update).getResultIntent());
        assertTrue(performance.isFinishing());
        shadowOf(batch).receiveResult(performanceIntent, Activity.RESULT_CANCELED, null);
        waitFor(() -> texts(batch).stream().anyMatch(text -> text.startsWith("20 Apr 2026")));
    }

    @Test
    public void marksAboveTheTestsMaximumAreRefusedAndTheOldMarksStay() throws Exception {
        Activity batch = testsTab();
        tap(batch, "Algebra unit test");
        Activity performance = next(batch);
        waitFor(() -> texts(performance).contains("Ravi Kumar"));
        ((EditText) performance.findViewById(R.id.et_marks)).setText("60");
        performance.findViewById(R.id.btn_save_marks).performClick();
        // 60 is above the test's maximum of 50, so saving is refused, and the summary still shows
        // the earlier 42.
        waitFor(() -> texts(performance).contains("Marks must be from 0 to 50"));
        assertTrue(texts(performance).contains("Appeared: 1 of 1 · Average 42 · Highest 42 · Out of 50"));
    }

    @Test
    public void aStudentsProfileListsTheirTestMarksInItsPerformanceTab() throws Exception {
        Activity batch = mathsBatch();
        showPage(batch, "Students");
        waitFor(() -> texts(batch).contains("Ravi Kumar"));
        tap(batch, "Ravi Kumar");
        Activity profile = next(batch);
        TabLayout tabs = profile.findViewById(R.id.profileTabs);
        // The profile's tabs arrive later, so the test waits for more than one before it looks for
        // Performance. If no tab has that title, nothing is selected and the next wait fails.
        waitFor(() -> tabs.getTabCount() > 1);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if ("Performance".contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
        }
        waitFor(() -> texts(profile).contains("Algebra unit test"));
        // Ravi has 42 of 50 in Algebra, while Geometry quiz has no marks for him yet.
        assertTrue(texts(profile).containsAll(List.of("42 / 50", "Geometry quiz", "Marks not given yet")));
    }
}

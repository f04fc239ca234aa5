package co.valmera.app.ui.student.batchdetails;

import static co.valmera.app.Screens.next;
import static co.valmera.app.Screens.openFrom;
import static co.valmera.app.Screens.openTab;
import static co.valmera.app.Screens.signIn;
import static co.valmera.app.Screens.texts;
import static co.valmera.app.Screens.waitFor;
import static co.valmera.app.Screens.withText;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import co.valmera.app.BackendTest;
import co.valmera.app.R;
import co.valmera.app.ui.tutor.batchTimings.BatchTimingActivity;

/** A student's view of a batch, from the student's sign-in and home. */
@RunWith(RobolectricTestRunner.class)
public class StudentBatchDetailsTest extends BackendTest {

    /** The student's batch from their home's Batches tab. */
    private Activity batch() throws Exception {
        Activity home = signIn(backend, "9000000002");
        openTab(home, "Batches");
        // The chat list's group and a home card also show the name: the batch's card opens the batch.
        Activity batch = openFrom(home, "Class 10 Maths", StudentBatchDetailsActivity.class);
        waitFor(() -> texts(batch).contains("Overview"));
        return batch;
    }

    @Test
    public void aStudentOpensABatchFromTheBatchesTab() throws Exception {
        Activity batch = batch();
        List<String> shown = texts(batch);
        assertTrue(shown.contains("Class 10 Maths"));
        assertTrue(shown.containsAll(List.of("Mathematics", "Attendance", "Homework", "Announcements", "Tests")));
        assertFalse(shown.contains("Live classes"));
        // The overview's timings line, from the classes the batch came with
        assertTrue(shown.stream().anyMatch(t -> t.startsWith("Sunday, 10:00 AM - 11:00 AM\nMonday, 10:00 AM - 11:00 AM")));
    }

    @Test
    public void theBatchsTimingsListItsClassesForTheStudentToReadOnly() throws Exception {
        Activity batch = batch();
        withText(batch, "Timings").performClick();
        Activity timings = next(batch);
        assertTrue(timings instanceof BatchTimingActivity);
        waitFor(() -> texts(timings).contains("Sunday, 10:00 AM - 11:00 AM"));
        assertTrue(texts(timings).containsAll(List.of("Mathematics", "Asha Rao", "Monday, 10:00 AM - 11:00 AM")));
        assertFalse(texts(timings).contains("Add a class"));
        assertFalse(timings.findViewById(R.id.iv_timing_options).isShown());
    }
}

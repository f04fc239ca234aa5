package co.valmera.app.ui.student.batchdetails;

import static co.valmera.app.Screens.next;
import static co.valmera.app.Screens.openTab;
import static co.valmera.app.Screens.signIn;
import static co.valmera.app.Screens.texts;
import static co.valmera.app.Screens.waitFor;
import static co.valmera.app.Screens.withText;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import co.valmera.app.BackendTest;

/** A student's view of a batch, from the student's sign-in and home. */
@RunWith(RobolectricTestRunner.class)
public class StudentBatchDetailsTest extends BackendTest {

    @Test
    public void aStudentOpensABatchFromTheBatchesTab() throws Exception {
        Activity home = signIn(backend, "9000000002");
        openTab(home, "Batches");
        waitFor(() -> texts(home).contains("Class 10 Maths"));
        View card = withText(home, "Class 10 Maths");
        while (!card.isClickable()) card = (View) card.getParent();
        card.performClick();
        Activity batch = next(home);
        assertTrue(batch instanceof StudentBatchDetailsActivity);
        waitFor(() -> texts(batch).contains("Overview"));
        List<String> shown = texts(batch);
        assertTrue(shown.contains("Class 10 Maths"));
        assertTrue(shown.containsAll(List.of("Mathematics", "Attendance", "Homework", "Announcements", "Tests")));
        assertFalse(shown.contains("Live classes"));
    }
}

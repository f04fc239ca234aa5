/*
 * Drives the tutor's create test screen for three test types and checks what the backend stores
 * for each one. firstStep signs in and opens the batch's Tests tab. It starts the create screen
 * from the tab's action button and fills in the first step. It also stores the batch screen and
 * the intent it sent in two fields, which listed later uses to hand the create screen's result
 * back and to wait for the new test to appear in the batch's list. listed must therefore come
 * after firstStep in the same test. Each test then goes through its own type's later steps and
 * reads the saved test back through backend.testNamed.
 */
package co.valmera.app.ui.tutor.createtest;

import static co.valmera.app.Screens.idle;
import static co.valmera.app.Screens.next;
import static co.valmera.app.Screens.open;
import static co.valmera.app.Screens.openFrom;
import static co.valmera.app.Screens.openTab;
import static co.valmera.app.Screens.settle;
import static co.valmera.app.Screens.showPage;
import static co.valmera.app.Screens.signIn;
import static co.valmera.app.Screens.started;
import static co.valmera.app.Screens.tap;
import static co.valmera.app.Screens.texts;
import static co.valmera.app.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import co.valmera.app.BackendTest;
import co.valmera.app.R;
import co.valmera.app.ui.tutor.batchdetails.BatchDetailsActivity;

/** A batch's new tests of each type: a practice paper, an online test, a class test's sections. */
@RunWith(RobolectricTestRunner.class)
public class TestTypesTest extends BackendTest {

    /**
     * Set by firstStep and read by listed: the batch screen that receives the create screen's
     * result.
     */
    private Activity batch;
    /**
     * The intent the batch's action button started. listed passes this same object to
     * receiveResult so the batch can match the result to its request.
     */
    private Intent createIntent;

    /** The Maths batch's create test screen (from the batch screen's action button on its Tests tab), past its first step. */
    private Activity firstStep(int type, String name, String maxMarks) throws Exception {
        Activity home = signIn(backend, "9000000001");
        openTab(home, "Batches");
        batch = openFrom(home, "Class 10 Maths", BatchDetailsActivity.class);
        showPage(batch, "Tests");
        // Waiting for a test the batch already has ensures the Tests page has loaded before its
        // action button is pressed.
        waitFor(() -> texts(batch).contains("Algebra unit test"));
        batch.findViewById(R.id.fab_batch_details).performClick();
        // The intent is stored before the screen is opened because listed needs it after the
        // create screen closes.
        createIntent = started(batch);
        Activity create = open(createIntent);
        // type is the id of one of the screen's radio buttons (rb_practice, rb_online or
        // rb_offline). That choice decides which later steps follow.
        create.findViewById(type).performClick();
        ((EditText) create.findViewById(R.id.et_test_name)).setText(name);
        ((EditText) create.findViewById(R.id.et_max_marks)).setText(maxMarks);
        settle(); // the batch's subjects are in
        create.findViewById(R.id.btn_next).performClick();
        // Lets the next step's views be built before the caller looks them up.
        idle();
        return create;
    }

    /** The created test, handed back to the batch's Tests tab, which lists it. */
    private void listed(Activity create, String name) throws Exception {
        // The create screen finishes after a successful save, and its result code must be
        // RESULT_OK before it is handed on.
        waitFor(create::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        // The create screen's own result data is delivered to the batch by hand, and the wait
        // below shows that the batch then lists the new test.
        shadowOf(batch).receiveResult(createIntent, Activity.RESULT_OK, shadowOf(create).getResultIntent());
        waitFor(() -> texts(batch).contains(name));
    }

    @Test
    public void aPracticeTestIsKeptWithItsQuestionPaperNotWithoutOneAndItsEditShowsThem() throws Exception {
        Activity create = firstStep(R.id.rb_practice, "Weekly practice paper", "40");
        // The add file button only shows on the practice type's second step, so its presence means
        // the first step was accepted.
        waitFor(() -> create.findViewById(R.id.btn_add_file) != null);
        ((EditText) create.findViewById(R.id.et_number_of_questions)).setText("20");
        ((EditText) create.findViewById(R.id.et_min_marks)).setText("10");
        ((EditText) create.findViewById(R.id.et_pass_marks)).setText("16");
        create.findViewById(R.id.btn_next).performClick();
        idle();
        // Without a question paper, Next shows this toast and keeps the screen open, and the null
        // lookup shows nothing was sent.
        assertEquals("Please add the question paper", ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());
        assertNull(backend.testNamed("Weekly practice paper"));

        create.findViewById(R.id.btn_add_file).performClick();
        Intent picker = started(create);
        // The picked paper is a 2048-byte file of 'q' bytes written to the app's cache directory.
        // The test only checks its name on screen and that the backend holds its upload.
        File paper = new File(RuntimeEnvironment.getApplication().getCacheDir(), "weekly-paper.pdf");
        byte[] content = new byte[2048];
        Arrays.fill(content, (byte) 'q');
        Files.write(paper.toPath(), content);
        ArrayList<Uri> picked = new ArrayList<>();
        picked.add(Uri.fromFile(paper));
        // The picker's reply carries the chosen Uris as a list under SELECTED_DOCS, which the
        // create screen reads to attach the paper.
        shadowOf(create).receiveResult(picker, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("SELECTED_DOCS", picked));
        waitFor(() -> texts(create).contains("weekly-paper.pdf"));
        create.findViewById(R.id.btn_next).performClick();
        listed(create, "Weekly practice paper");

        JsonObject test = backend.testNamed("Weekly practice paper");
        // The stored type is 3 for a practice test; the online test below is stored as 2.
        assertEquals(3, test.get("testType").getAsInt());
        assertEquals(20, test.get("numberOfQuestions").getAsInt());
        assertEquals(10, test.get("minMarks").getAsDouble(), 0);
        assertEquals(16, test.get("passMarks").getAsDouble(), 0);
        // The first attachment's url must name a file the backend has received, so the upload took
        // place as part of the save.
        assertTrue(backend.holdsFile(test.getAsJsonArray("attachments").get(0).getAsJsonObject().get("url").getAsString()));

        // Its edit, from its performance screen, shows the paper, the questions and the marks a right answer
        // gets (40 over 20), and saves a change to them.
        tap(batch, "Weekly practice paper");
        Activity performance = next(batch);
        // A student's row on the performance screen shows its data has loaded before the edit menu
        // item is clicked.
        waitFor(() -> texts(performance).contains("Ravi Kumar"));
        shadowOf(performance).clickMenuItem(R.id.option_edit);
        Activity update = next(performance);
        update.findViewById(R.id.btn_next).performClick();
        waitFor(() -> update.findViewById(R.id.et_number_of_questions) != null);
        // The second step shows the attached file, the question count and 2.0, which is 40 maximum
        // marks over 20 questions.
        assertTrue(texts(update).containsAll(Arrays.asList("weekly-paper.pdf", "20", "2.0")));
        ((EditText) update.findViewById(R.id.et_number_of_questions)).setText("25");
        ((EditText) update.findViewById(R.id.et_min_marks)).setText("1.6");
        // The value typed into et_min_marks here comes back from the backend as correctMarks, 1.6,
        // compared with a 0.001 tolerance for the double.
        update.findViewById(R.id.btn_next).performClick();
        waitFor(update::isFinishing);
        test = backend.testNamed("Weekly practice paper");
        assertEquals(25, test.get("numberOfQuestions").getAsInt());
        assertEquals(1.6, test.get("correctMarks").getAsDouble(), 0.001);
    }

    @Test
    public void anOnlineTestIsKeptWithItsSubjectChapterAndTopic() throws Exception {
        Activity create = firstStep(R.id.rb_online, "Quadratics online test", "25");
        // The subject list is ready once an option such as Physics shows, and the test then picks
        // Mathematics.
        waitFor(() -> texts(create).contains("Physics"));
        tap(create, "Mathematics");
        create.findViewById(R.id.btn_done).performClick();
        // Chapters only appear after the subject is confirmed with Done.
        waitFor(() -> texts(create).contains("Triangles"));
        tap(create, "Quadratic equations");
        create.findViewById(R.id.btn_next).performClick();
        waitFor(() -> texts(create).contains("Word problems"));
        ((EditText) create.findViewById(R.id.et_topic_search)).setText("roots");
        // Typing "roots" into the topic search filters the list straight away, dropping any topic
        // without that word.
        assertFalse(texts(create).contains("Word problems"));
        tap(create, "Roots and discriminant");
        create.findViewById(R.id.btn_next).performClick();
        waitFor(() -> create.findViewById(R.id.btn_submit) != null);
        create.findViewById(R.id.btn_submit).performClick();
        listed(create, "Quadratics online test");

        JsonObject test = backend.testNamed("Quadratics online test");
        assertEquals(2, test.get("testType").getAsInt());
        // The backend keeps the subject by id and the chapter and topic by name.
        assertEquals(1, test.get("subjectId").getAsInt());
        assertEquals("Quadratic equations", test.get("chapterName").getAsString());
        assertEquals("Roots and discriminant", test.get("topicName").getAsString());
    }

    @Test
    public void aDefinedTestsTotalIsTheSumOfItsSections() throws Exception {
        // With the organisation's define test setting on, an offline test goes on to a sections
        // step after Submit.
        backend.setOrganizationDefineTest(true);
        Activity create = firstStep(R.id.rb_offline, "Sectioned term test", "80");
        waitFor(() -> create.findViewById(R.id.btn_submit) != null);
        create.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> create.findViewById(R.id.btn_add_section) != null);
        // After this one press the sections list has two rows, since the loop below fills children
        // 0 and 1.
        create.findViewById(R.id.btn_add_section).performClick();
        ViewGroup sections = create.findViewById(R.id.ll_sections);
        String[][] given = {{"Algebra", "30"}, {"Geometry", "12.5"}};
        for (int i = 0; i < given.length; i++) {
            ((EditText) sections.getChildAt(i).findViewById(R.id.et_section_name)).setText(given[i][0]);
            ((EditText) sections.getChildAt(i).findViewById(R.id.et_section_marks)).setText(given[i][1]);
        }
        // Half marks would make a total that the test's whole maximum cannot hold: refused.
        create.findViewById(R.id.btn_done).performClick();
        // The sections add up to 30 + 12.5 = 42.5, which is refused with this toast, and nothing
        // is stored.
        assertEquals("Enter each section's name and marks", ShadowToast.getTextOfLatestToast());
        assertNull(backend.testNamed("Sectioned term test"));
        ((EditText) sections.getChildAt(1).findViewById(R.id.et_section_marks)).setText("25");
        // With 25 the sections add up to 30 + 25 = 55, which is accepted.
        create.findViewById(R.id.btn_done).performClick();
        listed(create, "Sectioned term test");

        JsonObject test = backend.testNamed("Sectioned term test");
        // The saved maximum is the sum of the sections, 55, replacing the 80 typed on the first
        // step.
        assertEquals(55, test.get("maxMarks").getAsDouble(), 0);
        // Sections keep the order they were entered in: the second one saved is Geometry.
        assertEquals("Geometry", test.getAsJsonArray("testSections").get(1).getAsJsonObject().get("name").getAsString());
    }
}

/*
 * Robolectric tests of homework in a batch, from both sides: the tutor's number opens
 * BatchDetailsActivity and the student's number opens StudentBatchDetailsActivity. homeworkTab
 * signs in and shows the Homework tab, and worksheetDetail builds on it to open the tutor's detail
 * of the seeded worksheet. Attachments are chosen by delivering file URIs under "SELECTED_DOCS" as
 * the picker's result. Saving starts AttachmentUploadService, which Robolectric only records, so
 * runUploadService runs it. Results and the upload service's broadcast each make the open screens
 * reload from the backend, which the tests await with waitFor.
 */
package co.valmera.app.ui.tutor.batchdetails.homework;

import static co.valmera.app.Screens.idle;
import static co.valmera.app.Screens.showPage;
import static co.valmera.app.Screens.tap;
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;


import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import co.valmera.app.BackendTest;
import co.valmera.app.R;
import co.valmera.app.ui.common.attachment.AttachmentUploadService;
import co.valmera.app.ui.student.batchdetails.StudentBatchDetailsActivity;
import co.valmera.app.ui.student.batchdetails.homework.StudentHomeworkDetailActivity;
import co.valmera.app.ui.tutor.batchdetails.BatchDetailsActivity;
import co.valmera.app.ui.tutor.batchdetails.homework.createupdate.update.EditHomeworkActivity;
import co.valmera.app.ui.tutor.batchdetails.homework.detail.HomeworkDetailActivity;
import co.valmera.app.ui.tutor.batchdetails.homework.selectStudent.SelectHomeworkStudentActivity;
import co.valmera.app.ui.tutor.batchdetails.homework.studenthw.StudentHwActivity;

/** Homework from a batch's Homework tab: the tutor's detail, create, edit and review, the students' status, the student's answer. */
@RunWith(RobolectricTestRunner.class)
public class HomeworkTest extends BackendTest {

    /**
     * A fixed instant formatted as day, English month abbreviation and year in the JVM's default
     * time zone, so the text depends on that zone. The create test expects a picked due date to
     * appear in this same form.
     */
    private static final String DUE = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(new Date(1924992000000L));

    /** Signs in with this number and opens the Maths batch's Homework tab. */
    private Activity homeworkTab(String mobile) throws Exception {
        Activity home = signIn(backend, mobile);
        openTab(home, "Batches");
        // The screen class to open is chosen by number: the tutor's number gets the tutor's batch
        // screen, and any other gets the student's.
        Activity batch = co.valmera.app.Screens.openFrom(home, "Class 10 Maths",
                mobile.equals("9000000001") ? BatchDetailsActivity.class : StudentBatchDetailsActivity.class);
        showPage(batch, "Homework");
        // The tab's homework loads asynchronously, so a seeded title is awaited before returning.
        waitFor(() -> texts(batch).contains("Trigonometry practice"));
        return batch;
    }

    /** The tutor's detail of the worksheet, from the batch's Homework tab. */
    private Activity worksheetDetail() throws Exception {
        Activity batch = homeworkTab("9000000001");
        assertTrue(batch instanceof BatchDetailsActivity);
        tap(batch, "Quadratic equations worksheet");
        Activity detail = next(batch);
        assertTrue(detail instanceof HomeworkDetailActivity);
        // The students and the homework's own details come in apart.
        waitFor(() -> texts(detail).contains("Ravi Kumar") && texts(detail).contains("By Asha Rao"));
        return detail;
    }

    @Test
    public void theTutorsHomeworkDetailShowsItsDueDateAndTheStudentsSubmissions() throws Exception {
        Activity detail = worksheetDetail();
        // "Students (1)" counts the students listed on the detail.
        assertTrue(texts(detail).containsAll(java.util.List.of("Quadratic equations worksheet", "By Asha Rao", DUE,
                "Students (1)", "Submitted")));
    }

    @Test
    public void theTutorApprovesASubmissionAndTheDetailShowsIt() throws Exception {
        Activity detail = worksheetDetail();
        tap(detail, "Ravi Kumar");
        Intent request = started(detail);
        Activity review = open(request);
        assertTrue(review instanceof StudentHwActivity);
        waitFor(() -> texts(review).contains("ravi-quadratics.pdf"));
        review.findViewById(R.id.btn_approved).performClick();
        ((EditText) review.findViewById(R.id.et_remarks)).setText("Well done");
        review.findViewById(R.id.btn_submit).performClick();
        // The dialog appears after the backend answers, so both its presence and its button text
        // are polled.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && dialogTexts(ShadowDialog.getLatestDialog()).contains("Dismiss"));
        Dialog saved = ShadowDialog.getLatestDialog();
        ArrayList<View> found = new ArrayList<>();
        saved.getWindow().getDecorView().findViewsWithText(found, "Dismiss", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        waitFor(review::isFinishing);
        // Only the result code is passed; the detail reloads the submissions from the backend.
        shadowOf(detail).receiveResult(request, shadowOf(review).getResultCode(), null);
        waitFor(() -> texts(detail).contains("Approved"));
        // The approved student's status replaces the submitted one and is not added beside it.
        assertFalse(texts(detail).contains("Submitted"));
    }

    @Test
    public void aStudentSubmitsAnAnswerWithAFileAndSeesItSubmitted() throws Exception {
        // These permissions are granted up front, so that the attachment picker is reached without
        // a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.CAMERA);
        Activity batch = homeworkTab("9000000002");
        assertTrue(batch instanceof StudentBatchDetailsActivity);
        tap(batch, "Trigonometry practice");
        Intent request = started(batch);
        Activity screen = open(request);
        assertTrue(screen instanceof StudentHomeworkDetailActivity);
        waitFor(() -> texts(screen).contains("Pending"));

        screen.findViewById(R.id.add_attachment).performClick();
        // Assumes the attachment dialog opened synchronously and is the latest one.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_doc).performClick();
        Intent picker = started(screen);
        File answer = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ravi-trigonometry.pdf");
        Files.write(answer.toPath(), "my answers".getBytes());
        ArrayList<Uri> picked = new ArrayList<>();
        picked.add(Uri.fromFile(answer));
        // The screen reads the chosen files as a list of URIs under "SELECTED_DOCS"; a file URI in
        // the cache works here.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("SELECTED_DOCS", picked));
        waitFor(() -> texts(screen).contains("ravi-trigonometry.pdf"));

        screen.findViewById(R.id.b_submit).performClick();
        waitFor(() -> dialogTexts(ShadowDialog.getLatestDialog()).contains("Assignment submitted"));

        // The homework again, from the tab: submitted, with the file the backend keeps.
        Activity again = open(request);
        waitFor(() -> texts(again).contains("Submitted"));
        assertTrue(texts(again).contains("ravi-trigonometry.pdf"));
    }

    @Test
    public void submittingNothingIsRefused() throws Exception {
        Activity batch = homeworkTab("9000000002");
        tap(batch, "Trigonometry practice");
        Activity screen = next(batch);
        waitFor(() -> texts(screen).contains("Pending"));
        screen.findViewById(R.id.b_submit).performClick();
        waitFor(() -> texts(screen).contains("Add your answer before submitting"));
        // A refused submit leaves the button enabled, so the student can try again.
        assertTrue(screen.findViewById(R.id.b_submit).isEnabled());
    }

    @Test
    public void aStudentsProfileListsTheirHomeworkAndItsStateInItsAssignmentsTab() throws Exception {
        Activity batch = homeworkTab("9000000001");
        showPage(batch, "Students");
        waitFor(() -> texts(batch).contains("Ravi Kumar"));
        tap(batch, "Ravi Kumar");
        Activity profile = next(batch);
        TabLayout tabs = profile.findViewById(R.id.profileTabs);
        waitFor(() -> tabs.getTabCount() > 1);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // select() switches the tab itself, where the batches profile test above sets the
            // pager instead.
            if ("Assignments".contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
        }
        waitFor(() -> texts(profile).contains("Quadratic equations worksheet"));
        assertTrue(texts(profile).containsAll(java.util.List.of("Submitted", "Trigonometry practice", "Pending")));
    }

    /** What the screen handed to the upload service, run (Robolectric only records a started service). */
    private static void runUploadService() {
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The recorded intent must be for the upload service; any other started service fails
        // here.
        assertEquals(AttachmentUploadService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(AttachmentUploadService.class, service).create().startCommand(0, 1);
    }

    /** Picks this day on the screen's due date picker. */
    private static void pickDueDate(Activity screen, int year, int month, int day) {
        screen.findViewById(R.id.tv_due_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, as in java.util.Calendar: 2031, 1, 1 on the edit screen shows
        // as "01 Feb 2031".
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The create screen, from the batch screen's action button on the Homework tab. */
    private static Activity createScreen(Activity batch) throws Exception {
        // The batch screen's action button opens the create screen when the Homework tab is
        // current.
        batch.findViewById(R.id.fab_batch_details).performClick();
        Activity create = next(batch);
        assertTrue(create instanceof EditHomeworkActivity);
        return create;
    }

    @Test
    public void theTutorCreatesAHomeworkWithAFileAndTheHomeworkTabListsIt() throws Exception {
        Activity batch = homeworkTab("9000000001");
        Activity create = createScreen(batch);
        ((EditText) create.findViewById(R.id.et_topic)).setText("Circles");
        ((EditText) create.findViewById(R.id.et_notes)).setText("Draw three circles");
        pickDueDate(create, 2031, 0, 1);
        create.findViewById(R.id.tv_add_files).performClick();
        Intent picker = started(create);
        File sheet = new File(RuntimeEnvironment.getApplication().getCacheDir(), "circles.pdf");
        Files.write(sheet.toPath(), "circle problems".getBytes());
        ArrayList<Uri> picked = new ArrayList<>();
        picked.add(Uri.fromFile(sheet));
        shadowOf(create).receiveResult(picker, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("SELECTED_DOCS", picked));
        waitFor(() -> texts(create).containsAll(java.util.List.of("circles.pdf", DUE)));
        create.findViewById(R.id.btn_save).performClick();
        // Saving finishes the create screen at once; the upload and the save run later in the
        // service.
        assertTrue(create.isFinishing());
        runUploadService();
        // The batch's screen hears of it from the upload service: its Homework tab lists the new homework.
        androidx.recyclerview.widget.RecyclerView list = batch.findViewById(R.id.rv_homework);
        // Two seeded homeworks plus the new one make 3, and the list is polled until its adapter
        // reaches that count.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        // Position 2 is the last row, which may be off screen; scrolling makes its row exist so
        // its text can be found.
        list.scrollToPosition(2);
        waitFor(() -> texts(batch).contains("Circles"));
        tap(batch, "Circles");
        Activity detail = next(batch);
        waitFor(() -> texts(detail).contains("View details"));
        // The detail's own details are folded away until this is tapped.
        tap(detail, "View details");
        waitFor(() -> texts(detail).contains("circles.pdf"));
        assertTrue(texts(detail).containsAll(java.util.List.of("Attachments (1)", "Draw three circles", DUE)));
    }

    @Test
    public void aHomeworkWithNoTopicIsRefused() throws Exception {
        Activity create = createScreen(homeworkTab("9000000001"));
        pickDueDate(create, 2031, 0, 1);
        create.findViewById(R.id.btn_save).performClick();
        waitFor(() -> texts(create).contains("Enter the topic"));
        assertFalse(create.isFinishing());
        // A refused save starts no upload service, so nothing reaches the backend.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void theTutorEditsAHomeworksNotesAndDueDateAndTheDetailShowsThem() throws Exception {
        Activity detail = worksheetDetail();
        shadowOf(detail).clickMenuItem(R.id.option_edit);
        Intent request = started(detail);
        Activity edit = open(request);
        assertTrue(edit instanceof EditHomeworkActivity);
        EditText notes = edit.findViewById(R.id.et_notes);
        // The edit screen fills its fields after loading, so the notes are awaited before they are
        // overwritten.
        waitFor(() -> notes.getText().toString().equals("Solve all ten problems and show your working."));
        notes.setText("Solve the first five problems.");
        pickDueDate(edit, 2031, 1, 1);
        edit.findViewById(R.id.btn_save).performClick();
        // The service runs before the result is delivered, so the backend has the change by the
        // time the detail reloads.
        runUploadService();
        shadowOf(detail).receiveResult(request, shadowOf(edit).getResultCode(), null);
        // The result and the upload service's word each reload the detail, which folds its details away.
        waitFor(() -> "Assignment updated successfully".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        waitFor(() -> texts(detail).contains("01 Feb 2031"));
        // Lets the second reload finish, since it would fold the details shown by the tap below.
        co.valmera.app.Screens.settle();
        tap(detail, "View details");
        waitFor(() -> texts(detail).contains("Solve the first five problems."));
        assertTrue(texts(detail).contains("quadratics-worksheet.pdf"));
    }

    @Test
    public void theTutorApprovesTwoStudentsHomeworkFromTheStatusScreen() throws Exception {
        Activity home = signIn(backend, "9000000001");
        openTab(home, "Batches");
        Activity batch = co.valmera.app.Screens.openFrom(home, "Class 9 Science", BatchDetailsActivity.class);
        showPage(batch, "Homework");
        waitFor(() -> texts(batch).contains("Acids and bases lab report"));
        tap(batch, "Acids and bases lab report");
        Activity detail = next(batch);
        // The status screen is given the student count from the homework's detail, which comes in apart.
        waitFor(() -> texts(detail).containsAll(java.util.List.of("Kiran Das", "Anil Verma", "By Asha Rao")));
        detail.findViewById(R.id.btn_edit_status).performClick();
        Intent request = started(detail);
        Activity status = open(request);
        assertTrue(status instanceof SelectHomeworkStudentActivity);
        // The count line reads "2 of 2", built from the count handed over by the detail.
        waitFor(() -> texts(status).containsAll(java.util.List.of("Kiran Das", "Anil Verma", "2 of 2 students submitted")));
        tap(status, "Kiran Das");
        tap(status, "Anil Verma");
        status.findViewById(R.id.btn_save_status).performClick();
        waitFor(status::isFinishing);
        shadowOf(detail).receiveResult(request, shadowOf(status).getResultCode(), null);
        waitFor(() -> !texts(detail).contains("Submitted"));
        // Both rows now show the approved status.
        assertEquals(2, texts(detail).stream().filter("Approved"::equals).count());
        // Opened again from the tab: the backend holds both approvals.
        tap(batch, "Acids and bases lab report");
        Activity again = next(batch);
        waitFor(() -> texts(again).contains("Anil Verma"));
        assertEquals(2, texts(again).stream().filter("Approved"::equals).count());
    }

    /**
     * Gathers the text of every TextView in the dialog's window, depth-first from its decor view;
     * button labels count, since buttons are TextViews.
     */
    private static java.util.List<String> dialogTexts(Dialog dialog) {
        java.util.List<String> texts = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, java.util.List<String> texts) {
        // A TextView's text is added before any children are visited, so texts appear in layout
        // order.
        if (view instanceof android.widget.TextView) texts.add(((android.widget.TextView) view).getText().toString());
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collect(((android.view.ViewGroup) view).getChildAt(i), texts);
        }
    }
}

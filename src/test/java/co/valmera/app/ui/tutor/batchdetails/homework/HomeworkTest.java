package co.valmera.app.ui.tutor.batchdetails.homework;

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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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
import co.valmera.app.ui.tutor.batchdetails.homework.detail.HomeworkDetailActivity;
import co.valmera.app.ui.tutor.batchdetails.homework.studenthw.StudentHwActivity;

/** Homework from a batch's Homework tab: the tutor's detail and review, the student's answer, and the upload service. */
@RunWith(RobolectricTestRunner.class)
public class HomeworkTest extends BackendTest {

    private static final String DUE = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(new Date(1924992000000L));

    /** Signs in with this number and opens the Maths batch's Homework tab. */
    private Activity homeworkTab(String mobile) throws Exception {
        Activity home = signIn(backend, mobile);
        openTab(home, "Batches");
        Activity batch = co.valmera.app.Screens.openFrom(home, "Class 10 Maths",
                mobile.equals("9000000001") ? BatchDetailsActivity.class : StudentBatchDetailsActivity.class);
        showPage(batch, "Homework");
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
        waitFor(() -> texts(detail).contains("Ravi Kumar"));
        return detail;
    }

    @Test
    public void theTutorsHomeworkDetailShowsItsDueDateAndTheStudentsSubmissions() throws Exception {
        Activity detail = worksheetDetail();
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
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && dialogTexts(ShadowDialog.getLatestDialog()).contains("Dismiss"));
        Dialog saved = ShadowDialog.getLatestDialog();
        ArrayList<View> found = new ArrayList<>();
        saved.getWindow().getDecorView().findViewsWithText(found, "Dismiss", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        waitFor(review::isFinishing);
        shadowOf(detail).receiveResult(request, shadowOf(review).getResultCode(), null);
        waitFor(() -> texts(detail).contains("Approved"));
        assertFalse(texts(detail).contains("Submitted"));
    }

    @Test
    public void aStudentSubmitsAnAnswerWithAFileAndSeesItSubmitted() throws Exception {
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
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_doc).performClick();
        Intent picker = started(screen);
        File answer = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ravi-trigonometry.pdf");
        Files.write(answer.toPath(), "my answers".getBytes());
        ArrayList<Uri> picked = new ArrayList<>();
        picked.add(Uri.fromFile(answer));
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
            if ("Assignments".contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
        }
        waitFor(() -> texts(profile).contains("Quadratic equations worksheet"));
        assertTrue(texts(profile).containsAll(java.util.List.of("Submitted", "Trigonometry practice", "Pending")));
    }

    @Test
    public void theUploadServiceUploadsAHomeworksFileThenCreatesItAndTheBatchListsIt() throws Exception {
        Activity batch = homeworkTab("9000000001");
        File sheet = new File(RuntimeEnvironment.getApplication().getCacheDir(), "circles.pdf");
        Files.write(sheet.toPath(), "circle problems".getBytes());
        Bundle bundle = new Bundle();
        ArrayList<String> docs = new ArrayList<>();
        docs.add(sheet.getAbsolutePath());
        bundle.putStringArrayList("PARAM_DOCS", docs);
        bundle.putString("PARAM_API_TAG", "API_CREATE_TUTOR_HW");
        bundle.putString("PARAM_JSON_OBJECT", "{\"batchCode\":\"MATH10\",\"topic\":\"Circles\",\"notes\":\"\","
                + "\"submissionDate\":1924992000000,\"lateSubmission\":0,\"attachments\":[]}");
        Intent start = new Intent(batch, AttachmentUploadService.class).putExtra("PARAM_BUNDLE", bundle);
        Robolectric.buildService(AttachmentUploadService.class, start).create().startCommand(0, 1);
        android.app.NotificationManager notifications = (android.app.NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> "Sent".contentEquals(shadowOf(n).getBigText())));
        // The batch's screen hears of it: its Homework tab lists the new homework.
        androidx.recyclerview.widget.RecyclerView list = batch.findViewById(R.id.rv_homework);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        list.scrollToPosition(2);
        waitFor(() -> texts(batch).contains("Circles"));
        tap(batch, "Circles");
        Activity detail = next(batch);
        waitFor(() -> texts(detail).contains("View details"));
        tap(detail, "View details");
        waitFor(() -> texts(detail).contains("circles.pdf"));
        assertTrue(texts(detail).contains("Attachments (1)"));
    }

    private static java.util.List<String> dialogTexts(Dialog dialog) {
        java.util.List<String> texts = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, java.util.List<String> texts) {
        if (view instanceof android.widget.TextView) texts.add(((android.widget.TextView) view).getText().toString());
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collect(((android.view.ViewGroup) view).getChildAt(i), texts);
        }
    }
}

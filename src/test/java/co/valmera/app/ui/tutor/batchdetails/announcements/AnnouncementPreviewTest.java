/*
 * Robolectric tests of a batch's announcements, reached from the batch screen's Announcements tab
 * after the tutor signs in. The preview helper builds on announcementsTab and opens the seeded
 * notice. Edits and new notices are sent by SendNewNoticeService, which Robolectric only records
 * as started. Each test therefore fetches the recorded intent and runs the service itself, then
 * polls backend.announcementsOf for the change. sendIntent builds the service's bundle by hand, so
 * one test can run two sends in a chosen order.
 */
package co.valmera.app.ui.tutor.batchdetails.announcements;

import static co.valmera.app.Screens.batchFromTab;
import static co.valmera.app.Screens.showPage;
import static co.valmera.app.Screens.idle;
import static co.valmera.app.Screens.next;
import static co.valmera.app.Screens.signIn;
import static co.valmera.app.Screens.texts;
import static co.valmera.app.Screens.waitFor;
import static co.valmera.app.Screens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import co.valmera.app.BackendTest;
import co.valmera.app.R;
import co.valmera.app.ui.tutor.batchdetails.BatchDetailsActivity;
import co.valmera.app.ui.tutor.batchdetails.announcements.sendservice.SendNewNoticeService;
import co.valmera.app.ui.tutor.batchdetails.announcements.view.AnnouncementPreviewActivity;
import co.valmera.app.ui.tutor.composemessage.CreateMessageActivity;

/** A batch's announcement: its preview from the batch's Announcements tab, edited and sent again, or deleted. */
@RunWith(RobolectricTestRunner.class)
public class AnnouncementPreviewTest extends BackendTest {

    /**
     * The seeded announcement's text, used both to await the tab's load and to find its row.
     */
    private static final String NOTICE = "Bring your geometry box on Monday";

    /** The tutor's batch (Batches tab) on its Announcements tab. */
    private Activity announcementsTab() throws Exception {
        Activity home = signIn(backend, "9000000001");
        Activity details = batchFromTab(home);
        assertTrue(details instanceof BatchDetailsActivity);
        showPage(details, "Announcements");
        waitFor(() -> texts(details).contains(NOTICE));
        return details;
    }

    /** The announcement of the batch's Announcements tab: its preview. */
    private Activity preview() throws Exception {
        Activity details = announcementsTab();
        View row = withText(details, NOTICE);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        row.performClick();
        Activity preview = next(details);
        assertEquals(AnnouncementPreviewActivity.class, preview.getClass());
        return preview;
    }

    @Test
    public void aTutorPreviewsAnAnnouncementThenSendsItChanged() throws Exception {
        Activity preview = preview();
        assertTrue(texts(preview).contains(NOTICE));
        // The author line carries text before the name, so only its end is compared.
        assertTrue(texts(preview).stream().anyMatch(t -> t.endsWith("Asha Rao")));

        shadowOf(preview).clickMenuItem(R.id.option_edit);
        Activity compose = next(preview);
        assertEquals(CreateMessageActivity.class, compose.getClass());
        EditText message = compose.findViewById(R.id.et_message);
        // The compose screen opens already filled with the announcement being edited.
        assertEquals(NOTICE, message.getText().toString());
        message.setText("Bring your geometry box and a compass on Monday");
        // This menu item sends: it finishes the screen and starts the send service rather than
        // saving by itself.
        shadowOf(compose).clickMenuItem(R.id.option_1);
        assertTrue(compose.isFinishing());

        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Runs the recorded intent with flags 0 and start id 1, as the system would after
        // startService.
        Robolectric.buildService(SendNewNoticeService.class, service).create().startCommand(0, 1);
        waitFor(() -> backend.announcementsOf("MATH10").get(0).getAsJsonObject().get("description").getAsString()
                .equals("Bring your geometry box and a compass on Monday"));
        // An edit replaces the announcement: the batch still has just one.
        assertEquals(1, backend.announcementsOf("MATH10").size());
    }

    @Test
    public void theTabShowsTheBatchScreensActionButtonWhichWritesAnAnnouncement() throws Exception {
        Activity details = announcementsTab();
        View add = details.findViewById(R.id.fab_batch_details);
        // The action button shows only once the Announcements page is current, so it is awaited.
        waitFor(add::isShown);
        add.performClick();
        Activity compose = next(details);
        assertEquals(CreateMessageActivity.class, compose.getClass());
        ((EditText) compose.findViewById(R.id.et_message)).setText("Revision class on Saturday");
        shadowOf(compose).clickMenuItem(R.id.option_1);
        assertTrue(compose.isFinishing());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(SendNewNoticeService.class, service).create().startCommand(0, 1);
        waitFor(() -> backend.announcementsOf("MATH10").toString().contains("Revision class on Saturday"));
        // The overview has no action: the page change hides the button.
        showPage(details, "Overview");
        // The same button object is checked after the page change; it is hidden, not removed.
        assertFalse(add.isShown());
    }

    /** What the compose screen hands the sending service for an announcement to the Maths batch. */
    private static Intent sendIntent(String message, String doc) {
        android.os.Bundle bundle = new android.os.Bundle();
        bundle.putString("param_message", message);
        // A fixed batch code and id; the code matches the one the tests read from the backend.
        bundle.putString("PARAM_BATCH_CODE", "MATH10");
        bundle.putInt("PARAM_BATCH_ID", 41);
        // Without a document the bundle has no "param_docs" key, so the notice is sent with no
        // attachment.
        if (doc != null) bundle.putStringArrayList("param_docs", new java.util.ArrayList<>(java.util.List.of(doc)));
        // The service reads everything from the bundle under "param_bundle".
        return new Intent(RuntimeEnvironment.getApplication(), SendNewNoticeService.class).putExtra("param_bundle", bundle);
    }

    @Test
    public void aSecondAnnouncementThatIsSentFirstLeavesTheServiceRunningForTheFirst() throws Exception {
        signIn(backend, "9000000001");
        // The first announcement's file is a pipe, so its upload waits until the test writes it.
        java.io.File notes = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.pdf");
        notes.delete();
        // Needs a host with the mkfifo command, and a 0 exit code means the pipe was made. Reading
        // a FIFO blocks until a writer opens it.
        assertEquals(0, new ProcessBuilder("mkfifo", notes.getPath()).start().waitFor());
        org.robolectric.android.controller.ServiceController<SendNewNoticeService> service =
                Robolectric.buildService(SendNewNoticeService.class, sendIntent("Chapter 4 notes attached", notes.getPath())).create();
        try {
            service.startCommand(0, 1);
            // withIntent swaps the intent, so the second send runs as start id 2 while the first
            // is still blocked on the pipe.
            service.withIntent(sendIntent("No class tomorrow", null)).startCommand(0, 2);
            waitFor(() -> backend.announcementsOf("MATH10").toString().contains("No class tomorrow"));
            co.valmera.app.Screens.settle();
            // While the first send is still blocked, the service must not have stopped itself,
            // even though the second one has finished.
            assertFalse(shadowOf(service.get()).isStoppedBySelf());
        } finally {
            // The pipe's length was 0 when the upload began, so it ends empty.
            new java.io.FileOutputStream(notes).close();
        }
        // Opening and closing a writer releases the blocked read, and the first notice is then
        // sent.
        waitFor(() -> backend.announcementsOf("MATH10").toString().contains("Chapter 4 notes attached"));
        // Only after both sends have finished does the service stop itself.
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aDeletedAnnouncementLeavesTheBatch() throws Exception {
        Activity preview = preview();
        shadowOf(preview).clickMenuItem(R.id.option_delete);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(preview::isFinishing);
        // The preview hands this exact result code back to its opener after deleting.
        assertEquals(768, shadowOf(preview).getResultCode());
        assertEquals(0, backend.announcementsOf("MATH10").size());
    }
}

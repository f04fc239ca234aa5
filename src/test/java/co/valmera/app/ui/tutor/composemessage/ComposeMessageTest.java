/*
 * Robolectric tests for a tutor's announcement flow, driven through the real screens and checked
 * against the backend's stored announcements. compose() reaches the compose screen. pickBatches()
 * answers the batch picker that the compose screen opens by itself. runSendService() runs the
 * service that the screen starts on send. Tests call them in that order. Robolectric does not
 * deliver activity results or run started services by itself, so the helpers pass the picker's
 * result back and start the send service by hand. The backend already holds one MATH10
 * announcement, so counts and indexes for that batch start from one.
 */
package co.valmera.app.ui.tutor.composemessage;

import static co.valmera.app.Screens.batchFromTab;
import static co.valmera.app.Screens.idle;
import static co.valmera.app.Screens.next;
import static co.valmera.app.Screens.open;
import static co.valmera.app.Screens.openTab;
import static co.valmera.app.Screens.showPage;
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
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import co.valmera.app.BackendTest;
import co.valmera.app.R;
import co.valmera.app.ui.common.utils.multipleselection.MultipleSelectionActivity;
import co.valmera.app.ui.tutor.batchdetails.announcements.sendservice.SendNewNoticeService;

/** A tutor's announcement to several batches, from the Chats tab's add button, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class ComposeMessageTest extends BackendTest {

    /** The tutor home's Chats tab, its add button, then the Announcement option: the compose screen. */
    private Activity compose(Activity home) throws Exception {
        // Waiting for a known contact in the chat list makes sure the tab has loaded before its
        // add button is used.
        openTab(home, "Chats");
        waitFor(() -> texts(home).contains("Ravi Kumar"));
        home.findViewById(R.id.fabOptions).performClick();
        // Runs pending main-looper work so the options dialog can appear; the wait below then
        // confirms it is showing.
        idle();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ArrayList<View> found = new ArrayList<>();
        // The dialog has its own window, so its options are searched in the dialog's decor view
        // rather than in the activity's views.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, "Announcement", View.FIND_VIEWS_WITH_TEXT);
        // Fails with an index error if no view in the dialog contains the text.
        View option = found.get(0);
        while (!(option.getParent() instanceof RecyclerView)) option = (View) option.getParent();
        // The loop above climbs from the matched text view to the row that is a direct child of
        // the RecyclerView, and that row is clicked.
        option.performClick();
        Activity compose = next(home);
        assertEquals(CreateMessageActivity.class, compose.getClass());
        return compose;
    }

    /** The batch picker that the compose screen opens at once; the batches with these names ticked, then Done. */
    private static void pickBatches(Activity compose, String... names) throws Exception {
        // The compose screen opens the picker without any tap, so this waits until that start has
        // been recorded.
        waitFor(() -> shadowOf(compose).peekNextStartedActivity() != null);
        Intent request = started(compose);
        Activity picker = open(request);
        assertEquals(MultipleSelectionActivity.class, picker.getClass());
        waitFor(() -> texts(picker).contains("Class 9 Science"));
        // Only rows currently laid out as children are scanned; the wait above makes sure the list
        // has been filled.
        RecyclerView list = picker.findViewById(R.id.recycler_view);
        for (String name : names) {
            for (int i = 0; i < list.getChildCount(); i++) {
                ArrayList<View> row = new ArrayList<>();
                list.getChildAt(i).findViewsWithText(row, name, View.FIND_VIEWS_WITH_TEXT);
                // findViewsWithText matches by case-insensitive containment, so every row holding
                // the name is clicked, and passing a name twice clicks its row twice.
                if (!row.isEmpty()) list.getChildAt(i).performClick();
            }
        }
        picker.findViewById(R.id.btn_done).performClick();
        // The picker's result code and intent are handed to the compose screen by hand, because
        // Robolectric does not return them itself.
        shadowOf(compose).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    /** The service that the screen started, run as the host runs a started service. */
    private static void runSendService() {
        // Robolectric only records startService; this takes the oldest recorded intent, so a later
        // call returns the next one or null.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SendNewNoticeService.class.getName(), service.getComponent().getClassName());
        // Creates the service from the recorded intent and calls onStartCommand directly, with no
        // flags and start id 1.
        Robolectric.buildService(SendNewNoticeService.class, service).create().startCommand(0, 1);
    }

    @Test
    public void aTutorAnnouncesToTwoBatchesAndBothKeepIt() throws Exception {
        Activity compose = compose(signIn(backend, "9000000001"));
        pickBatches(compose, "Class 10 Maths", "Class 9 Science");
        assertTrue(texts(compose).containsAll(java.util.List.of("Class 10 Maths", "Class 9 Science", "2 selected")));
        ((EditText) compose.findViewById(R.id.et_message)).setText("No classes on Friday");
        shadowOf(compose).clickMenuItem(R.id.option_1);
        // The screen closes as soon as the send is handed to the service, before anything reaches
        // the backend.
        assertTrue(compose.isFinishing());
        runSendService();
        // SCI9 starts with no announcements, so a count of one means the service has written to
        // it; MATH10 already held one.
        waitFor(() -> backend.announcementsOf("SCI9").size() == 1);
        JsonArray maths = backend.announcementsOf("MATH10");
        // The new MATH10 entry is the last element, after the announcement that was already there.
        assertEquals("No classes on Friday", maths.get(maths.size() - 1).getAsJsonObject().get("description").getAsString());
        assertEquals("No classes on Friday", backend.announcementsOf("SCI9").get(0).getAsJsonObject().get("description").getAsString());
    }

    @Test
    public void anAnnouncementWithNoBatchOrNoTextIsRefused() throws Exception {
        Activity compose = compose(signIn(backend, "9000000001"));
        // The batch picker it opens is left without a pick.
        waitFor(() -> shadowOf(compose).peekNextStartedActivity() != null);
        // The picker intent is consumed but never opened, so no batch result ever comes back.
        assertEquals(MultipleSelectionActivity.class.getName(), started(compose).getComponent().getClassName());
        ((EditText) compose.findViewById(R.id.et_message)).setText("No classes on Friday");
        shadowOf(compose).clickMenuItem(R.id.option_1);
        waitFor(() -> texts(compose).contains("Select at least one batch"));
        assertFalse(compose.isFinishing());

        ((EditText) compose.findViewById(R.id.et_message)).setText("   ");
        shadowOf(compose).clickMenuItem(R.id.option_1);
        waitFor(() -> texts(compose).contains("Enter a message"));
        assertFalse(compose.isFinishing());
        // Neither refusal recorded a service start, and MATH10 still holds only its first
        // announcement.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(1, backend.announcementsOf("MATH10").size());
    }

    @Test
    public void aNewAnnouncementsPreviewShowsTheTimeItWasMade() throws Exception {
        Activity home = signIn(backend, "9000000001");
        Activity compose = compose(home);
        pickBatches(compose, "Class 10 Maths");
        ((EditText) compose.findViewById(R.id.et_message)).setText("Revision class on Saturday");
        shadowOf(compose).clickMenuItem(R.id.option_1);
        runSendService();
        // Two entries means the new one was stored after the existing one, which is why index 1 is
        // read below.
        waitFor(() -> backend.announcementsOf("MATH10").size() == 2);
        String createdAt = backend.announcementsOf("MATH10").get(1).getAsJsonObject().get("createdAt").getAsString();

        Activity details = batchFromTab(home);
        showPage(details, "Announcements");
        waitFor(() -> texts(details).contains("Revision class on Saturday"));
        View row = withText(details, "Revision class on Saturday");
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        row.performClick();
        Activity preview = next(details);
        // Formats the backend's instant in the JVM's default time zone with English month names;
        // the preview must show the same string for the check to pass.
        String made = new java.text.SimpleDateFormat("dd MMM yyyy, hh:mm a", java.util.Locale.ENGLISH)
                .format(java.util.Date.from(java.time.Instant.parse(createdAt)));
        assertTrue(texts(preview).contains(made + ", Asha Rao"));
    }
}

/*
 * Drives the chat window through its screens after signing in as the tutor: openConversation signs
 * in, opens the Chats tab, taps a row and returns the activity that tap started. The helpers row,
 * pick and send turn a visible text into the list row holding it, choose an entry in the latest
 * AlertDialog's list, and type and send a message. Each test then checks one behaviour: the order
 * of messages, an empty message, delete and report options, muting, leaving a group and uploading
 * and opening a file. Conditions that depend on loading are handed to waitFor rather than asserted
 * once.
 */
package co.valmera.app.ui.common.chat.chatwindow;

import static co.valmera.app.Screens.next;
import static co.valmera.app.Screens.openTab;
import static co.valmera.app.Screens.signIn;
import static co.valmera.app.Screens.texts;
import static co.valmera.app.Screens.waitFor;
import static co.valmera.app.Screens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import co.valmera.app.BackendTest;
import co.valmera.app.R;

/** The chat window, opened from the chat list after signing in against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
// A phone of today's height, so that the lists and the chat list's sections show their rows.
@Config(qualifiers = "h891dp")
public class ChatWindowTest extends BackendTest {

    /** Signs in, opens the Chats tab and taps the conversation with this name. */
    private Activity openConversation(String mobile, String name) throws Exception {
        // The single-name form taps the row by the same name it waits for.
        return openConversation(mobile, name, name);
    }

    /** The same, tapping the row by a text of its own (the name may show elsewhere on the home too). */
    private Activity openConversation(String mobile, String name, String rowText) throws Exception {
        Activity home = signIn(backend, mobile);
        openTab(home, "Chats");
        // Both texts must be present before tapping, since the row text may come in later than the
        // name.
        waitFor(() -> texts(home).contains(name) && texts(home).contains(rowText));
        tapRow(home, rowText);
        // next returns the activity the tap started, and the class check fails early if the tap
        // opened something else.
        Activity window = next(home);
        assertEquals(ChatWindowActivity.class, window.getClass());
        return window;
    }

    /** The chat window's menu, on its toolbar. */
    private static android.view.Menu menu(Activity window) {
        // Menu items are looked up on the view with id toolbar, so their visibility and titles are
        // read from that toolbar's menu.
        return ((androidx.appcompat.widget.Toolbar) window.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Climbs from the view showing the text to the ancestor whose parent is a RecyclerView, which
     * is the row itself; clicks then reach the row's listener, and findViewById on it searches
     * only that row. If the text is not inside any RecyclerView, the climb reaches a parent that
     * is not a View and the cast throws ClassCastException.
     */
    private static View row(Activity activity, String text) {
        View row = withText(activity, text);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        return row;
    }

    private static void tapRow(Activity activity, String text) {
        row(activity, text).performClick();
    }

    /** Long-presses the message and picks the option with this text from the sheet of options. */
    private static void pickOption(Activity window, String message, String option) throws InterruptedException {
        row(window, message).performLongClick();
        pick(option);
    }

    private static void pick(String option) throws InterruptedException {
        // Waits until the latest dialog is an AlertDialog that is showing, so the option list read
        // next belongs to the sheet just opened.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = ((AlertDialog) dialog).getListView();
        // Items are compared through String.valueOf, so any item type whose text equals the option
        // matches, and the first match wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (option.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // A view is made for position i so the click carries a real item view, position i
                // and id i to the dialog's item listener.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        // Reached only when no item's text equals the option.
        throw new AssertionError("no option " + option);
    }

    /**
     * The text is set as given without trimming, so a message of spaces reaches the screen's own
     * check.
     */
    private static void send(Activity window, String text) {
        ((EditText) window.findViewById(R.id.etMessage)).setText(text);
        window.findViewById(R.id.btnSend).performClick();
    }

    @Test
    public void theTutorOpensAConversationSeesItsMessagesNewestLastAndSendsOne() throws Exception {
        Activity window = openConversation("9000000001", "Ravi Kumar");
        waitFor(() -> texts(window).contains("Sir, I finished the algebra worksheet"));
        List<String> shown = texts(window);
        // indexOf gives each message's place in the shown texts, so the tutor's request must sit
        // above the reply for the older message to show first.
        assertTrue(shown.indexOf("Ravi, please finish the algebra worksheet today")
                < shown.indexOf("Sir, I finished the algebra worksheet"));

        send(window, "Well done, see you at 5");
        waitFor(() -> texts(window).contains("Well done, see you at 5"));
        List<String> after = texts(window);
        // No call sends a message in a conversation that exists, so it stays on the screen as not sent.
        String status = after.get(after.indexOf("Well done, see you at 5") + 1);
        assertTrue(status, status.endsWith("Not sent"));
        // After sending, the input field is emptied.
        assertEquals("", ((EditText) window.findViewById(R.id.etMessage)).getText().toString());
    }

    @Test
    public void anEmptyMessageIsNotSent() throws Exception {
        Activity window = openConversation("9000000001", "Ravi Kumar");
        waitFor(() -> texts(window).contains("Sir, I finished the algebra worksheet"));
        // The item count is taken before sending, so the later equality shows that the blank
        // message added no row.
        int count = ((RecyclerView) window.findViewById(R.id.rvMessages)).getAdapter().getItemCount();
        send(window, "   ");
        assertEquals("Type a message to send", ShadowToast.getTextOfLatestToast());
        assertEquals(count, ((RecyclerView) window.findViewById(R.id.rvMessages)).getAdapter().getItemCount());
    }

    @Test
    public void theTutorDeletesTheirOwnMessageButCanOnlyReportTheStudents() throws Exception {
        Activity window = openConversation("9000000001", "Ravi Kumar");
        waitFor(() -> texts(window).contains("Ask me if any step is unclear"));
        pickOption(window, "Ask me if any step is unclear", "Delete");
        // The second condition keeps a list that is still empty or reloading from passing merely
        // because the deleted text is absent.
        waitFor(() -> !texts(window).contains("Ask me if any step is unclear")
                && texts(window).contains("Sir, I finished the algebra worksheet"));
        assertEquals("Message deleted", ShadowToast.getTextOfLatestToast());

        row(window, "Sir, I finished the algebra worksheet").performLongClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // For a message the tutor did not write, exactly one option is offered, and it is Report.
        assertEquals(1, options.getAdapter().getCount());
        assertEquals("Report", String.valueOf(options.getAdapter().getItem(0)));
    }

    @Test
    public void aMessageIsReportedWithTheReasonPicked() throws Exception {
        Activity window = openConversation("9000000001", "Ravi Kumar");
        waitFor(() -> texts(window).contains("Sir, I finished the algebra worksheet"));
        pickOption(window, "Sir, I finished the algebra worksheet", "Report");
        // The reasons dialog is told apart from the options dialog by its three items; until it
        // appears, the latest dialog is still the options sheet.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount() == 3);
        pick("Spam");
        waitFor(() -> "Thank you, we will look into it".equals(ShadowToast.getTextOfLatestToast()));
        // The backend records exactly one report for the reason picked.
        assertEquals(1, backend.chatReportCount());
    }

    @Test
    public void theConversationIsMutedAndUnmuted() throws Exception {
        Activity window = openConversation("9000000001", "Ravi Kumar");
        waitFor(() -> texts(window).contains("Sir, I finished the algebra worksheet"));
        shadowOf(window).clickMenuItem(R.id.action_mute);
        waitFor(() -> "Conversation muted".equals(ShadowToast.getTextOfLatestToast()));
        // invalidateOptionsMenu runs on each check, so the mute item's title is rebuilt after the
        // mute takes effect and Unmute can show.
        waitFor(() -> {
            window.invalidateOptionsMenu();
            return "Unmute".equals(String.valueOf(menu(window).findItem(R.id.action_mute).getTitle()));
        });
        shadowOf(window).clickMenuItem(R.id.action_mute);
        waitFor(() -> "Conversation unmuted".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theTutorLeavesAGroupAndCanNoLongerWriteInIt() throws Exception {
        // The group opened as the chat list opens a conversation it is told of (PARAM_CONVERSATION_ID).
        Activity home = signIn(backend, "9000000001");
        // The window is opened straight from an intent carrying the group's conversation id,
        // bypassing the chat list.
        Activity window = co.valmera.app.Screens.open(new Intent(home, ChatWindowActivity.class)
                .putExtra("PARAM_CONVERSATION_ID", "c-201"));
        waitFor(() -> texts(window).contains("Test on Friday, revise chapter 4"));
        // The leave item is visible for this group conversation.
        assertTrue(menu(window).findItem(R.id.action_leave).isVisible());
        shadowOf(window).clickMenuItem(R.id.action_leave);
        waitFor(() -> texts(window).contains("You are no longer a participant of this group"));
        // Once the tutor has left, the message input is no longer shown.
        assertFalse(window.findViewById(R.id.etMessage).isShown());
    }

    @Test
    public void aOneToOneChatOffersNoLeave() throws Exception {
        Activity window = openConversation("9000000001", "Ravi Kumar");
        waitFor(() -> texts(window).contains("Sir, I finished the algebra worksheet"));
        // The menu is rebuilt after the messages load, so the leave item's visibility reflects the
        // loaded one-to-one conversation.
        window.invalidateOptionsMenu();
        assertFalse(menu(window).findItem(R.id.action_leave).isVisible());
    }

    @Test
    public void aFileIsUploadedAndShowsInTheConversation() throws Exception {
        Activity window = openConversation("9000000001", "Ravi Kumar");
        waitFor(() -> texts(window).contains("Sir, I finished the algebra worksheet"));
        // The file is written into the window's cache directory, so it exists when the upload
        // reads it and can later be served from the cache path.
        File file = new File(window.getCacheDir(), "worksheet.pdf");
        Files.write(file.toPath(), "the worksheet".getBytes());
        window.findViewById(R.id.ivAttach).performClick();
        // Tapping attach starts an activity for result; its intent is kept so the result can be
        // delivered for that same request.
        Intent pick = shadowOf(window).getNextStartedActivityForResult().intent;
        ArrayList<Uri> picked = new ArrayList<>();
        picked.add(Uri.fromFile(file));
        // The picked file is returned as a list of Uris under SELECTED_PHOTOS, the shape the
        // window reads its attachments from.
        shadowOf(window).receiveResult(pick, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("SELECTED_PHOTOS", picked));
        // The file name must show and the uploading notice must be gone, so the check passes only
        // after the upload ends.
        waitFor(() -> texts(window).contains("worksheet.pdf") && !texts(window).contains("Uploading…"));
        assertTrue(backend.hasFile("worksheet.pdf"));

        // Tapped, the file opens in a viewer app through the app's file provider.
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.Viewer");
        // A viewer activity is registered with a filter for ACTION_VIEW, the default category and
        // any MIME type, so the view intent the window starts can resolve.
        shadowOf(window.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter anyFile = new IntentFilter(Intent.ACTION_VIEW);
        anyFile.addCategory(Intent.CATEGORY_DEFAULT);
        anyFile.addDataType("*/*");
        shadowOf(window.getPackageManager()).addIntentFilterForActivity(viewer, anyFile);
        // Earlier started activities, such as the attach picker, are cleared so the next one read
        // is the viewer intent.
        shadowOf(window).clearNextStartedActivities();
        row(window, "worksheet.pdf").findViewById(R.id.tvAttachment).performClick();
        Uri opened = shadowOf(window).getNextStartedActivity().getData();
        // The file is shared as a content Uri under the app's provider authority and its cache
        // path rather than as a file Uri.
        assertEquals("content://co.valmera.app.provider/cache/worksheet.pdf", opened.toString());
    }
}

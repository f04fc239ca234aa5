/*
 * Covers the screens reached from the chat list's plus button: starting a one-to-one chat, sending
 * a file in it, making a group, broadcasting, the group checks, and filtering the recipients. Each
 * test starts its own backend in setUp, grants the permissions the chat screens ask for, and stops
 * the backend in tearDown after settle. plusOption taps the button, picks an entry from the dialog
 * it shows and returns the screen that entry opens. tutorChats and signOut move between accounts,
 * so one test can send as the tutor and then check as a student that the message arrived.
 */
package co.valmera.app.ui.common.chatV2.selectrecipient;

import static co.valmera.app.Screens.idle;
import static co.valmera.app.Screens.launch;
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

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Path;

import co.valmera.app.R;
import co.valmera.app.ui.common.chatV2.createBroadcast.CreateBroadcastActivity;
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity;
import co.valmera.app.ui.common.chat.chatwindow.FilterBottomSheet;
import co.valmera.app.ui.common.chat.chatwindow.ShowAllFiltersActivity;
import co.valmera.app.ui.common.chatV2.createGroup.CreateGroupActivity;
import co.valmera.stub.Backend;

/**
 * Picking recipients from the chat list's "+" options: a new chat with someone, a new group, and
 * the recipients' filters.
 */
@RunWith(RobolectricTestRunner.class)
// A phone of today's height, so that the lists and the chat list's sections show their rows.
@Config(qualifiers = "h891dp")
public class SelectRecipientTest {

    /**
     * Started before each test and stopped after it; shared by the helpers and tests of one run.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // A backend is started anew before each test from the same data file, on the port the app
        // is expected to call.
        backend = Backend.start(18080, Path.of("stubs/backend/data.json"));
        Application app = RuntimeEnvironment.getApplication();
        // Opening a chat from here asks for the camera and storage (on SDK 33 and later, the media permissions).
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
    }

    @After
    public void tearDown() throws Exception {
        // settle runs before the backend stops, so the app's remaining work still meets a running
        // backend.
        co.valmera.app.Screens.settle();
        backend.stop();
    }

    /**
     * Climbs to the ancestor whose parent is a RecyclerView, which is the list row; text outside
     * any RecyclerView ends in a ClassCastException.
     */
    private static View row(Activity activity, String text) {
        View row = withText(activity, text);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        return row;
    }

    /** The chat list's "+" and the option with this text: the screen it opens. */
    private static Activity plusOption(Activity home, String option) throws Exception {
        // The plus button shows a dialog; idle runs the tasks queued on the main looper so the
        // dialog can appear.
        home.findViewById(R.id.fabOptions).performClick();
        idle();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // findViewsWithText matches views whose text contains the option, ignoring case, and the
        // first match is used.
        sheet.findViewsWithText(found, option, View.FIND_VIEWS_WITH_TEXT);
        View view = found.get(0);
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        view.performClick();
        // The screen that the chosen entry started is returned.
        return next(home);
    }

    /** Measures and lays out a sheet's view, so that its lists make their rows. */
    private static void layOut(View view) {
        // With AT_MOST bounds of 1080 by 1920, the sheet is measured and laid out by hand; without
        // this its list makes no rows and searches for row text find nothing.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    private Activity tutorChats() throws Exception {
        // Signs in with the tutor's number, and returns the home only once the chat list shows a
        // known conversation.
        Activity home = signIn(backend, "9000000001");
        openTab(home, "Chats");
        waitFor(() -> texts(home).contains("Ravi Kumar"));
        return home;
    }

    private static void signOut(Activity home) throws Exception {
        openTab(home, "Profile");
        withText(home, home.getString(R.string.settings)).performClick();
        Activity settings = next(home);
        // Sign out is tapped only after the settings screen's progress indicator is gone.
        waitFor(() -> !((co.valmera.app.ui.base.BaseActivity) settings).isProgressShowing());
        settings.findViewById(R.id.tvSignOut).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Sign-out is taken as done once settings starts another activity.
        waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
    }

    @Test
    public void theTutorStartsAChatWithAStudentWhoHasNoneAndTheStudentSeesIt() throws Exception {
        Activity home = tutorChats();
        Activity pick = plusOption(home, "New chat");
        assertEquals(SelectRecipientActivity.class, pick.getClass());
        // The recipient picked here has no chat with the tutor yet, so sending creates one.
        waitFor(() -> texts(pick).contains("Kiran Das"));
        row(pick, "Kiran Das").performClick();
        Activity window = next(pick);
        assertEquals(ChatWindowActivity.class, window.getClass());
        ((EditText) window.findViewById(R.id.etMessage)).setText("Welcome to the class, Kiran");
        window.findViewById(R.id.btnSend).performClick();
        // endsWith is case-sensitive, so a status of Not sent does not match Sent and only a sent
        // message passes.
        waitFor(() -> texts(window).stream().anyMatch(t -> t.endsWith("Sent")));
        assertTrue(texts(window).contains("Welcome to the class, Kiran"));

        signOut(home);
        // Signed in as the student, the chat list must show both the tutor's name and the message.
        Activity studentHome = signIn(backend, "9000000005");
        openTab(studentHome, "Chats");
        waitFor(() -> texts(studentHome).contains("Asha Rao")
                && texts(studentHome).contains("Welcome to the class, Kiran"));
    }

    @Test
    public void aPdfSentInANewChatIsKeptAndShownAsAPdf() throws Exception {
        Activity pick = plusOption(tutorChats(), "New chat");
        waitFor(() -> texts(pick).contains("Kiran Das"));
        row(pick, "Kiran Das").performClick();
        Activity window = next(pick);
        java.io.File file = new java.io.File(window.getCacheDir(), "worksheet.pdf");
        java.nio.file.Files.write(file.toPath(), "the worksheet".getBytes());
        window.findViewById(R.id.ivAttach).performClick();
        Intent request = shadowOf(window).getNextStartedActivityForResult().intent;
        java.util.ArrayList<android.net.Uri> picked = new java.util.ArrayList<>();
        picked.add(android.net.Uri.fromFile(file));
        shadowOf(window).receiveResult(request, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("SELECTED_PHOTOS", picked));
        // The backend's message list, read as text, must mention the file before its fields are
        // checked.
        waitFor(() -> backend.chatMessages().toString().contains("worksheet.pdf"));
        com.google.gson.JsonArray messages = backend.chatMessages();
        // The last message in the backend's list is taken as the one just sent.
        com.google.gson.JsonObject sent = messages.get(messages.size() - 1).getAsJsonObject();
        assertEquals("worksheet.pdf", sent.get("messageText").getAsString());
        // The attachment type is stored as the file extension with its dot.
        assertEquals(".pdf", sent.get("messageAttachmentType").getAsString());
        waitFor(() -> ((android.widget.TextView) window.findViewById(R.id.tvAttachment)).getText().toString().endsWith(".pdf"));
    }

    @Test
    public void theTutorPicksRecipientsNamesAGroupAndItShowsInTheChatList() throws Exception {
        Activity home = tutorChats();
        Activity pick = plusOption(home, "New group");
        waitFor(() -> texts(pick).contains("Kiran Das") && texts(pick).contains("Ravi Kumar"));
        row(pick, "Ravi Kumar").performClick();
        row(pick, "Kiran Das").performClick();
        pick.findViewById(R.id.btnNext).performClick();
        Activity group = next(pick);
        assertEquals(CreateGroupActivity.class, group.getClass());
        // The group screen states how many participants were picked, here 2.
        assertTrue(texts(group).contains("Selected participants (2)"));
        ((EditText) group.findViewById(R.id.et)).setText("Class 10 revision");
        group.findViewById(R.id.btnDone).performClick();
        // Tapping Done with a name and two participants finishes the group screen.
        waitFor(group::isFinishing);

        // A fresh launch reloads the chat list, where the new group must appear.
        Activity again = launch();
        openTab(again, "Chats");
        waitFor(() -> texts(again).contains("Class 10 revision"));
    }

    @Test
    public void theTutorBroadcastsToTwoStudentsAndEachFindsItInTheirChat() throws Exception {
        Activity home = tutorChats();
        Activity pick = plusOption(home, "Broadcast");
        assertEquals(SelectRecipientActivity.class, pick.getClass());
        waitFor(() -> texts(pick).contains("Kiran Das") && texts(pick).contains("Ravi Kumar"));
        row(pick, "Ravi Kumar").performClick();
        row(pick, "Kiran Das").performClick();
        pick.findViewById(R.id.btnNext).performClick();
        // The started intent is opened by hand, so the broadcast screen's result can be fed back
        // to the same request below.
        Intent request = co.valmera.app.Screens.started(pick);
        Activity broadcast = co.valmera.app.Screens.open(request);
        assertEquals(CreateBroadcastActivity.class, broadcast.getClass());
        assertTrue(texts(broadcast).contains("This broadcast goes to 2 recipients"));
        ((EditText) broadcast.findViewById(R.id.etMessage)).setText("No class on Friday");
        broadcast.findViewById(R.id.btnSend).performClick();
        waitFor(broadcast::isFinishing);
        // The broadcast's result code and intent are delivered to the recipients screen, which
        // then finishes.
        shadowOf(pick).receiveResult(request, shadowOf(broadcast).getResultCode(), shadowOf(broadcast).getResultIntent());
        assertTrue(pick.isFinishing());
        // The backend's broadcast to 2 recipients carries the typed message.
        assertEquals("No class on Friday", backend.broadcastsTo(2).get(0).getAsJsonObject().get("message").getAsString());
        // It reaches each in their one-to-one chat with the tutor: Ravi's, and Kiran's, made for it.
        assertEquals(2, backend.chatMessages().toString().split("No class on Friday", -1).length - 1);
        signOut(home);
        Activity studentHome = signIn(backend, "9000000005");
        openTab(studentHome, "Chats");
        waitFor(() -> texts(studentHome).containsAll(java.util.List.of("Asha Rao", "No class on Friday")));
        row(studentHome, "No class on Friday").performClick();
        Activity window = next(studentHome);
        assertEquals(ChatWindowActivity.class, window.getClass());
        waitFor(() -> texts(window).contains("No class on Friday"));
    }

    @Test
    public void aGroupNeedsTwoOthersAndAName() throws Exception {
        Activity home = tutorChats();
        Activity pick = plusOption(home, "New group");
        waitFor(() -> texts(pick).contains("Ravi Kumar"));
        row(pick, "Ravi Kumar").performClick();
        pick.findViewById(R.id.btnNext).performClick();
        // With only one other participant the toast asks for at least three, the tutor counted
        // with two others.
        assertEquals(pick.getString(R.string.we_need_atleast_3_participants_in_gp), ShadowToast.getTextOfLatestToast());
        row(pick, "Kiran Das").performClick();
        pick.findViewById(R.id.btnNext).performClick();
        Activity group = next(pick);
        // Done is tapped without a group name, so a toast asks for one and the screen stays open.
        group.findViewById(R.id.btnDone).performClick();
        assertEquals("Give the group a name", ShadowToast.getTextOfLatestToast());
        assertFalse(group.isFinishing());
    }

    /** The recipients screen on its second visit: the filters, loaded on the first, are offered from then on. */
    private Activity recipientsWithFilters() throws Exception {
        // On the first visit the list is waited on until a student shows, then the screen is
        // closed; the second visit is the one returned.
        Activity home = tutorChats();
        Activity first = plusOption(home, "New chat");
        waitFor(() -> texts(first).contains("Meena Kumar"));
        first.finish();
        return plusOption(home, "New chat");
    }

    @Test
    public void aRotationWithTheFilterSheetOpenClosesTheSheetAndKeepsTheScreen() throws Exception {
        Activity opened = recipientsWithFilters();
        org.robolectric.android.controller.ActivityController<SelectRecipientActivity> screen =
                org.robolectric.Robolectric.buildActivity(SelectRecipientActivity.class, opened.getIntent()).setup();
        opened.finish();
        waitFor(() -> texts(screen.get()).contains("Meena Kumar"));
        screen.get().findViewById(R.id.btnFilter).performClick();
        idle();
        // The screen is recreated while the filter sheet is open.
        screen.recreate();
        idle();
        FragmentActivity rotated = screen.get();
        // After recreation no fragment carries the filter sheet's tag, so the sheet is closed
        // while the list still loads.
        assertEquals(null, rotated.getSupportFragmentManager().findFragmentByTag("FILTER_BOTTOM_SHEET"));
        waitFor(() -> texts(rotated).contains("Meena Kumar"));
    }

    @Test
    public void theRecipientsAreFilteredInTheSheetAndOnTheAllFiltersScreen() throws Exception {
        Activity pick = recipientsWithFilters();
        waitFor(() -> texts(pick).contains("Meena Kumar"));
        assertEquals(View.VISIBLE, pick.findViewById(R.id.btnFilter).getVisibility());

        pick.findViewById(R.id.btnFilter).performClick();
        idle();
        // The sheet is found by its tag after idle has run the transaction that adds it.
        FilterBottomSheet sheet = (FilterBottomSheet) ((FragmentActivity) pick).getSupportFragmentManager()
                .findFragmentByTag("FILTER_BOTTOM_SHEET");
        View sheetView = sheet.requireView();
        layOut(sheetView);
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        sheetView.findViewsWithText(found, "Students", View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
        sheetView.findViewById(R.id.doneButton).performClick();
        // The Students filter must hide a recipient shown before and keep a student, which shows
        // the list was filtered rather than emptied.
        waitFor(() -> !texts(pick).contains("Meena Kumar") && texts(pick).contains("Kiran Das"));

        pick.findViewById(R.id.btnFilter).performClick();
        idle();
        // The same sheet object is used for the second opening; its view-all button starts the
        // all-filters screen for a result.
        sheet.requireView().findViewById(R.id.viewAllBatchesButton).performClick();
        Intent intent = shadowOf(pick).getNextStartedActivityForResult().intent;
        Activity all = co.valmera.app.Screens.open(intent);
        assertEquals(ShowAllFiltersActivity.class, all.getClass());
        waitFor(() -> texts(all).contains("Class 10 Maths"));
        row(all, "Class 10 Maths").performClick();
        // Picking one batch updates the count of selected batches shown.
        assertTrue(texts(all).contains("1 batches selected"));
        all.findViewById(R.id.btnDone).performClick();
        // The all-filters screen's result intent is delivered back for the same request, so the
        // sheet receives the chosen batch.
        shadowOf(pick).receiveResult(intent, Activity.RESULT_OK, shadowOf(all).getResultIntent());
        idle();
        sheet.requireView().findViewById(R.id.doneButton).performClick();
        // With the batch filter applied, the list keeps the student from that batch and drops one
        // who is not in it.
        waitFor(() -> texts(pick).contains("Ravi Kumar") && !texts(pick).contains("Kiran Das"));
    }
}

/*
 * Covers live classes against the test backend: picking a course and a folder, the session
 * preview, the live room for tutor and student, feedback and the timer. Screens open from the
 * tutor home's toolbar items or, for the student, a push landing; studentJoins and tutorJoins
 * grant camera and microphone first and return the live room. Room traffic is checked in the
 * backend's event list for session 501: sent scans it by type, handIs reads the newest metadata
 * event. roomMessage builds bodies the backend injects as another peer, and confirm accepts the
 * ConfirmationDialog several actions show.
 */
package co.valmera.app.ui.common.liveClasses;

import static co.valmera.app.Screens.next;
import static co.valmera.app.Screens.open;
import static co.valmera.app.Screens.signIn;
import static co.valmera.app.Screens.tapToolbarItem;
import static co.valmera.app.Screens.texts;
import static co.valmera.app.Screens.waitFor;
import static co.valmera.app.Screens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import java.time.Duration;
import java.util.List;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import co.valmera.app.BackendTest;
import co.valmera.app.R;
import livesession.HmsSdkHolder;
import co.valmera.app.data.model.liveClasses.courseList.LiveCourseModel;
import co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity;
import co.valmera.app.ui.antmedia.ui.session.activities.SessionPreviewActivity;
import co.valmera.app.ui.common.deeplink.NotificationLandingActivity;
import co.valmera.app.ui.common.liveClasses.courseList.CourseListLiveActivity;
import co.valmera.stub.Backend;

/** Live classes from the tutor home's toolbar items (links the backend sends). */
@RunWith(RobolectricTestRunner.class)
public class LiveClassesTest extends BackendTest {

    @Test
    public void aTutorPicksACourseToGoLiveIn() throws Exception {
        Activity home = signIn(backend, "9000000001");
        tapToolbarItem(home, "SCREEN_GO_LIVE");
        Activity courses = next(home);
        assertEquals(CourseListLiveActivity.class, courses.getClass());
        RecyclerView list = courses.findViewById(R.id.rv_courses);
        waitFor(() -> texts(courses).contains("Algebra for Class 10"));

        // the search asks the backend for the matching courses only (page size 1, as the screen asks)
        ((SearchView) courses.findViewById(R.id.search_view)).setQuery("physics", false);
        // Waiting for both conditions shows the list was replaced by the search result, not just
        // extended.
        waitFor(() -> texts(courses).contains("Physics Crash Course") && !texts(courses).contains("Algebra for Class 10"));
        ((CheckBox) list.getChildAt(0).findViewById(R.id.cb_course)).performClick();
        courses.findViewById(R.id.btn_done).performClick();

        assertTrue(courses.isFinishing());
        Intent result = shadowOf(courses).getResultIntent();
        ArrayList<LiveCourseModel> picked = result.getParcelableArrayListExtra("PARAM_COURSE_LIST");
        assertEquals(1, picked.size());
        // The returned course must carry the backend's id for the searched course.
        assertEquals(Integer.valueOf(102), picked.get(0).getCourseId());
    }

    @Test
    public void aTutorPicksACourseFolder() throws Exception {
        Activity home = signIn(backend, "9000000001");
        tapToolbarItem(home, "SCREEN_LIVE_FOLDERS");
        Activity folders = next(home);
        assertEquals(GlobalFolderActivity.class, folders.getClass());
        waitFor(() -> texts(folders).contains("Linear equations"));

        withText(folders, "Linear equations").performClick();
        // Tapping a folder name picks it at once; no Done button is involved.
        assertTrue(folders.isFinishing());
        // The default of -1 makes a missing extra fail the assertion instead of matching.
        assertEquals(7001, shadowOf(folders).getResultIntent().getIntExtra("param_parent_folder_id", -1));
    }

    @Test
    public void theFolderPickedBeforeIsTheSelectedOneAndStaysCheckedOnARedraw() throws Exception {
        Activity home = signIn(backend, "9000000001");
        tapToolbarItem(home, "SCREEN_LIVE_FOLDERS");
        // The home's started intent is reopened with a preselected folder, so the screen begins
        // with 7001 as the earlier pick.
        Activity folders = open(shadowOf(home).getNextStartedActivity().putExtra("param_selected_parent_folder_id", 7001));
        waitFor(() -> texts(folders).contains("Linear equations"));
        RecyclerView list = folders.findViewById(R.id.rv_folders);
        FolderStructureAdapter adapter = (FolderStructureAdapter) list.getAdapter();
        assertEquals(Integer.valueOf(7001), adapter.getSelectedFolder().getFolderId());
        // The selected row is rebound by hand to mimic a redraw; its checkbox must come from the
        // adapter's selection, not from the earlier bind.
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(adapter.getSelectedPosition());
        adapter.onBindViewHolder((FolderStructureAdapter.FolderViewHolder) row, adapter.getSelectedPosition());
        assertTrue(((CheckBox) row.itemView.findViewById(R.id.cb_select)).isChecked());
    }

    @Test
    public void aTutorJoinsTheSessionFromItsPreviewMutesAndEndsIt() throws Exception {
        // Both permissions are granted before sign-in so the preview and the room find them
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Activity home = signIn(backend, "9000000001");
        tapToolbarItem(home, "SCREEN_SESSION_PREVIEW");
        Activity preview = next(home);
        assertEquals(SessionPreviewActivity.class, preview.getClass());
        assertTrue(texts(preview).contains("Algebra doubt clearing"));

        // the camera and the microphone toggle off: the preview says so
        preview.findViewById(R.id.cameraButton).performClick();
        assertTrue(texts(preview).contains("You have turned off your video"));
        preview.findViewById(R.id.micButton).performClick();
        // Turning the mic off after the camera gives the combined message, so each toggle's text
        // depends on the other's state.
        assertTrue(texts(preview).contains("You have turned off your mic and video"));

        // the session info dialog: the session's details from the backend; its Join joins
        preview.findViewById(R.id.ivSessionInfo).performClick();
        // The dialog fragment is added after the click, so it is polled for by tag before its view
        // is read.
        waitFor(() -> ((AppCompatActivity) preview).getSupportFragmentManager().findFragmentByTag("DialogFragmentClassTimingBinding") != null);
        View info = ((DialogFragment) ((AppCompatActivity) preview).getSupportFragmentManager()
                .findFragmentByTag("DialogFragmentClassTimingBinding")).requireView();
        assertEquals("Algebra doubt clearing", ((TextView) info.findViewById(R.id.tv_heading)).getText().toString());
        assertEquals("60 minutes", ((TextView) info.findViewById(R.id.tv_sub_heading)).getText().toString());

        // join: the session's room with the peers the backend lists for it
        info.findViewById(R.id.btn_right).performClick();
        Activity live = next(preview);
        assertEquals(LiveSessionActivity.class, live.getClass());
        // Peers arrive from the room after joining; the first name is awaited, then the second
        // checked at once.
        waitFor(() -> String.join("\n", texts(live)).contains("Ravi Kumar (student)"));
        assertTrue(String.join("\n", texts(live)).contains("Kiran Das (student)"));

        // the microphone mutes once the room has heard of it
        Button mic = live.findViewById(R.id.btnMic);
        mic.performClick();
        // The label and the room event are checked only after the local audio track reports muted.
        waitFor(() -> HmsSdkHolder.INSTANCE.getHmsSdk().getLocalPeer().getAudioTrack().isMute());
        assertEquals("Unmute", mic.getText().toString());
        // A null message makes sent match any message of that type.
        assertTrue(sent(backend, "mic_status", null));
        mic.performClick();
        waitFor(() -> !HmsSdkHolder.INSTANCE.getHmsSdk().getLocalPeer().getAudioTrack().isMute());

        // the tutor's leave, once confirmed, ends the session at the backend (and for the room)
        live.findViewById(R.id.btnLeave).performClick();
        confirm(live);
        // The backend records the end as an endedAt field on session 501's state.
        waitFor(() -> backend.liveSessionState(501).has("endedAt"));
        assertTrue(sent(backend, "session_end", null));
        waitFor(() -> {
            // The screen finishes after a delay, so each poll moves the main looper's clock on by
            // 250 ms until it is finishing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return live.isFinishing();
        });
    }

    @Test
    public void aStudentLeavesTheSessionAndRatesIt() throws Exception {
        Activity live = studentJoins();

        live.findViewById(R.id.btnLeave).performClick();
        waitFor(() -> ((AppCompatActivity) live).getSupportFragmentManager().findFragmentByTag("FeedbackLiveClassDialogFragment") != null);
        DialogFragment feedback = (DialogFragment) ((AppCompatActivity) live).getSupportFragmentManager().findFragmentByTag("FeedbackLiveClassDialogFragment");
        View view = feedback.requireView();
        assertEquals("How was the class?", ((TextView) view.findViewById(R.id.tvRatingQuestion)).getText().toString());
        // Submit stays disabled until a rating is given.
        assertFalse(view.findViewById(R.id.btnSubmit).isEnabled());
        ((RatingBar) view.findViewById(R.id.ratingBar)).setRating(4f);
        // Setting a rating of 4 changes the title shown above the rating.
        assertEquals("Thanks!", ((TextView) view.findViewById(R.id.tvRatingTitle)).getText().toString());
        ((EditText) view.findViewById(R.id.etRatingFeedback)).setText("More examples please");
        view.findViewById(R.id.btnSubmit).performClick();
        waitFor(live::isFinishing);

        // The first feedback entry holds the survey id, the student's user id and the answers in
        // order: the rating as text, then the written feedback.
        JsonObject answers = backend.liveSessionState(501).getAsJsonArray("feedback").get(0).getAsJsonObject();
        assertEquals("S501", answers.get("surveyId").getAsString());
        assertEquals(2, answers.get("userId").getAsInt());
        assertEquals("4", answers.getAsJsonArray("answers").get(0).getAsJsonObject().get("answerText").getAsString());
        assertEquals("More examples please", answers.getAsJsonArray("answers").get(1).getAsJsonObject().get("answerText").getAsString());
    }

    /** Taps the positive button of the confirmation dialog that the screen shows. */
    private static void confirm(Activity activity) throws InterruptedException {
        FragmentManager fragments = ((AppCompatActivity) activity).getSupportFragmentManager();
        waitFor(() -> fragments.findFragmentByTag("ConfirmationDialog") != null);
        ((AlertDialog) ((DialogFragment) fragments.findFragmentByTag("ConfirmationDialog")).requireDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static boolean handIs(Backend backend, String status) {
        List<JsonObject> events = backend.liveRoomEvents(501);
        for (int i = events.size() - 1; i >= 0; i--) {
            // Walking from the newest event backwards, the first event with metadata decides, so
            // only the latest hand status counts; no metadata event gives false.
            if (events.get(i).has("metadata")) return events.get(i).get("metadata").getAsString().contains(status);
        }
        return false;
    }

    @Test
    public void aStudentWithdrawsARaisedHandAnswersAPollAndTheTutorEndsTheSession() throws Exception {
        Activity live = studentJoins();

        Button hand = live.findViewById(R.id.btnHandRaise);
        hand.performClick();
        // Both the room's metadata and the button label must change before the hand counts as
        // raised.
        waitFor(() -> handIs(backend, "raised") && "Lower hand".equals(hand.getText().toString()));

        // a raised hand is withdrawn once the student confirms
        hand.performClick();
        confirm(live);
        waitFor(() -> handIs(backend, "withdrawn") && "Raise hand".equals(hand.getText().toString()));

        // the tutor's poll reaches the student, whose answer goes to the room
        String asha = backend.joinLiveRoom(501, 1);
        // The poll travels as JSON text inside the message field.
        backend.sendToLiveRoom(asha, "message", roomMessage("poll", "{\"pollId\": \"poll-7\", \"question\": \"Quick poll\", \"options\": [\"A\", \"B\"]}"));
        waitFor(() -> "Quick poll".equals(((TextView) live.findViewById(R.id.tvPoll)).getText().toString()));
        live.findViewById(R.id.btnPollOption2).performClick();
        // Only the answer's type is checked, not which option it carried.
        waitFor(() -> sent(backend, "poll_answer", null));

        // the tutor ends the session: the student's screen leaves it
        backend.sendToLiveRoom(asha, "message", roomMessage("session_end", "The tutor has ended the session"));
        // A session_end message from the room alone closes the student's screen.
        waitFor(live::isFinishing);
    }

    @Test
    public void theSessionsTimeRunsOutAndTheRoomIsLeft() throws Exception {
        Activity live = tutorJoins();

        // the session's 60 minutes count down from joining; at their end the room is left
        TextView timer = live.findViewById(R.id.timerText);
        // Either 59 or 60 minutes is accepted, since the countdown may already have ticked when
        // first read.
        waitFor(() -> timer.getText().toString().startsWith("59min") || timer.getText().toString().startsWith("60min"));
        // Advancing the main looper 61 minutes runs every pending tick, past the 60-minute end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        assertEquals("0sec", timer.getText().toString());
        // Running out leaves the room in the SDK as well as zeroing the display.
        assertFalse(HmsSdkHolder.INSTANCE.getHmsSdk().isJoined());
    }

    /** Ravi joins the session from the push of its start, whose link opens the preview; the tutor is in the room. */
    private Activity studentJoins() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Activity home = signIn(backend, "9000000002");
        // The push carries session 501 and its title as paramOne and paramTwo of a
        // SCREEN_SESSION_PREVIEW link.
        Activity landing = open(new Intent(home, NotificationLandingActivity.class).putExtra("param_json_object",
                "{\"type\": \"new_push\", \"openLinkExternally\": -1, \"deeplink\": \"{\\\"screen\\\": \\\"SCREEN_SESSION_PREVIEW\\\","
                        + " \\\"paramOne\\\": \\\"501\\\", \\\"paramTwo\\\": \\\"Algebra doubt clearing\\\"}\"}"));
        Activity preview = next(landing);
        assertEquals(SessionPreviewActivity.class, preview.getClass());
        preview.findViewById(R.id.joinButton).performClick();
        Activity live = next(preview);
        // Returning only once the tutor is listed means the room has a peer before the caller
        // acts.
        waitFor(() -> joined(live).contains("Asha Rao (tutor)"));
        return live;
    }

    /** The tutor joins the session from the home's preview item. */
    private Activity tutorJoins() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Activity home = signIn(backend, "9000000001");
        tapToolbarItem(home, "SCREEN_SESSION_PREVIEW");
        Activity preview = next(home);
        preview.findViewById(R.id.joinButton).performClick();
        Activity live = next(preview);
        // Unlike studentJoins, this returns without waiting for peers; each caller waits for what
        // it needs.
        return live;
    }

    private static String joined(Activity activity) {
        // Joining every view's text with newlines lets one contains check search them all at once.
        return String.join("\n", texts(activity));
    }

    private static boolean sent(Backend backend, String type, String message) {
        for (JsonObject event : backend.liveRoomEvents(501)) {
            // Events without a type are skipped, and the message is compared only when one is
            // given.
            if (event.has("type") && type.equals(event.get("type").getAsString())
                    && (message == null || message.equals(event.get("message").getAsString()))) return true;
        }
        return false;
    }

    private static JsonObject roomMessage(String type, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("type", type);
        body.addProperty("message", message);
        return body;
    }

    @Test
    public void inTheSessionTheTutorSeesAHandAPollsAnswerAndChat() throws Exception {
        Activity live = tutorJoins();
        waitFor(() -> joined(live).contains("Ravi Kumar (student)"));

        // Ravi's own device in the room raises his hand
        String ravi = backend.joinLiveRoom(501, 2);
        JsonObject hand = new JsonObject();
        // The hand status goes as a metadata event whose value is itself JSON text.
        hand.addProperty("metadata", "{\"handraiseStatus\": \"raised\"}");
        backend.sendToLiveRoom(ravi, "metadata", hand);
        waitFor(() -> joined(live).contains("Ravi Kumar (student) raised a hand"));

        // the tutor's poll goes to the room; Ravi's answer is counted
        live.findViewById(R.id.btnPoll).performClick();
        waitFor(() -> sent(backend, "poll", null));
        // selectedOption 1 counts toward the second option, which the poll shows as B: 1.
        backend.sendToLiveRoom(ravi, "message", roomMessage("poll_answer", "{\"selectedOption\": 1, \"pollId\": \"poll-0\"}"));
        waitFor(() -> ((TextView) live.findViewById(R.id.tvPoll)).getText().toString().contains("B: 1"));

        // chat both ways
        backend.sendToLiveRoom(ravi, "message", roomMessage("chat", "Can you repeat that?"));
        waitFor(() -> joined(live).contains("Ravi Kumar: Can you repeat that?"));
        ((EditText) live.findViewById(R.id.etChat)).setText("Sure");
        live.findViewById(R.id.btnSend).performClick();
        // The tutor's own line is matched by its text after the colon, whatever sender label
        // precedes it.
        waitFor(() -> sent(backend, "chat", "Sure") && joined(live).contains(": Sure"));
    }
}

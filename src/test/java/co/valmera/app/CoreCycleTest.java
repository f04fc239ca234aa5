/*
 * Robolectric tests that drive the app's screens from the launcher against a locally served
 * backend. Each test starts the backend first; afterwards it lets pending work settle and stops
 * the backend. The Screens helpers do the driving. launch follows the launcher, and signIn types a
 * mobile number, reads the OTP the backend recorded and returns the home that verification opens.
 * The assertions check the activity reached, the bottom tabs, the visible texts and the session
 * after logout. The mobile numbers ending 001, 002 and 003 sign in a tutor, a student and a parent
 * respectively.
 */
package co.valmera.app;

import static co.valmera.app.Screens.launch;
import static co.valmera.app.Screens.next;
import static co.valmera.app.Screens.openTab;
import static co.valmera.app.Screens.signIn;
import static co.valmera.app.Screens.signInScreen;
import static co.valmera.app.Screens.tabs;
import static co.valmera.app.Screens.texts;
import static co.valmera.app.Screens.waitFor;
import static co.valmera.app.Screens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Path;

import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.common.loginV2.LoginLandingActivity;
import co.valmera.app.ui.common.settings.SettingsActivity;
import co.valmera.app.ui.common.userprofile.UserProfileActivity;
import co.valmera.app.ui.parent.home.ParentHomeActivity;
import co.valmera.app.ui.student.home.StudentHomeActivity;
import co.valmera.app.ui.tutor.home.HomeActivity;
import co.valmera.stub.Backend;

/** The core cycle, driven through the screens from the launcher against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class CoreCycleTest {

    private Backend backend;
    private ValmeraApplication app;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start(18080, Path.of("stubs/backend/data.json"));
        app = (ValmeraApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // Settling before stopping lets requests still in flight be answered by a running backend
        // instead of failing later.
        co.valmera.app.Screens.settle();
        backend.stop();
    }

    @Test
    public void withNobodySignedInTheLauncherOpensTheLoginScreen() throws Exception {
        assertTrue(launch() instanceof LoginLandingActivity);
    }

    @Test
    public void aTutorSignsInWithTheOtpAndGetsTheTutorHomeWithTheBackendsTabs() throws Exception {
        Activity home = signIn(backend, "9000000001");
        assertEquals(HomeActivity.class, home.getClass());
        Menu menu = tabs(home);
        // tabs returns once any tab exists; this waits until all five from the backend are in the
        // menu.
        waitFor(() -> menu.size() == 5);
        assertEquals("Home", menu.getItem(0).getTitle().toString());
        assertEquals("Profile", menu.getItem(4).getTitle().toString());
    }

    @Test
    public void aStudentSignsInToTheStudentHome() throws Exception {
        Activity home = signIn(backend, "9000000002");
        assertEquals(StudentHomeActivity.class, home.getClass());
        tabs(home);
    }

    @Test
    public void aParentSignsInToTheParentHome() throws Exception {
        Activity home = signIn(backend, "9000000003");
        assertEquals(ParentHomeActivity.class, home.getClass());
        tabs(home);
    }

    /**
     * Signs in as the tutor only to keep its access token. Then it clears the session and sets
     * logged-out mode, so the next signIn goes through the login screens as the parent.
     */
    @Test
    public void aParentsTimetableTabShowsAnEventAddedMeanwhileAfterATabChange() throws Exception {
        signIn(backend, "9000000001");
        // This is the ApiService the app itself uses, so it reads and clears the same stored
        // session.
        api.ApiService dataManager = ((ValmeraApplication) RuntimeEnvironment.getApplication()).getTracingComponent().dataManager();
        String tutorToken = dataManager.getAccessToken();
        dataManager.clearSession();
        dataManager.setLoggedInMode(constants.AppConstants.LoggedInMode.MODE_LOGGED_OUT);
        Activity home = signIn(backend, "9000000003");
        openTab(home, "Timetable");
        Screens.settle();
        com.google.gson.JsonObject event = new com.google.gson.JsonObject();
        event.addProperty("name", "Parents' meeting");
        event.addProperty("eventDateTime", "2027-01-10 10:00:00");
        com.google.gson.JsonArray batchIds = new com.google.gson.JsonArray();
        batchIds.add(41);
        event.add("batchIds", batchIds);
        // Creates the event directly through the API with the tutor's token for batch 41.
        // blockingFirst waits for the reply before the screen is checked.
        dataManager.createEvent(tutorToken, event).blockingFirst();
        // The open Timetable tab does not show the new event on its own.
        assertTrue(!texts(home).contains("Parents' meeting"));
        // Switching away and back makes the tab load again, after which the event must appear.
        openTab(home, "Batches");
        openTab(home, "Timetable");
        waitFor(() -> texts(home).contains("Parents' meeting"));
    }

    @Test
    public void anEmptyMobileIsRefusedAndNoOtpIsAskedFor() throws Exception {
        Activity otpScreen = signInScreen();
        // Get OTP is tapped with the mobile field left empty.
        otpScreen.findViewById(R.id.btn_get_otp).performClick();
        Screens.idle();
        assertTrue(texts(otpScreen).contains(otpScreen.getString(R.string.check_entered_number)));
        assertEquals(View.GONE, otpScreen.findViewById(R.id.et_otp).getVisibility());
        // The backend recorded no OTP for an empty number, so no request reached it.
        assertNull(backend.lastOtpFor(""));
    }

    @Test
    public void startingAgainWhileSignedInGoesStraightToThatUsersHome() throws Exception {
        signIn(backend, "9000000002");
        // The stored session outlives the activities, so the launcher now skips login.
        assertEquals(StudentHomeActivity.class, launch().getClass());
    }

    @Test
    public void fromTheTutorHomeSettingsLogsOutToTheLoginScreen() throws Exception {
        Activity home = signIn(backend, "9000000001");
        openTab(home, "Profile");
        withText(home, home.getString(R.string.settings)).performClick();
        Activity settings = next(home);
        assertTrue(settings instanceof SettingsActivity);
        // Tapping sign out is deferred until the settings screen's progress indicator is gone.
        waitFor(() -> !((BaseActivity) settings).isProgressShowing());
        settings.findViewById(R.id.tvSignOut).performClick();
        Screens.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);

        assertTrue(next(settings) instanceof LoginLandingActivity);
        // After logout the analytics helper holds no token and the user id -1.
        assertNull(app.getAnalyticsHelper().getAccessToken());
        assertEquals(-1, app.getAnalyticsHelper().getUserId());
    }

    @Test
    public void fromAHomeTheProfileShowsTheUsersNameAndNumberFromTheBackend() throws Exception {
        Activity home = signIn(backend, "9000000003");
        openTab(home, "Profile");
        withText(home, home.getString(R.string.profile_view)).performClick();
        Activity profile = next(home);
        assertTrue(profile instanceof UserProfileActivity);
        // The number may sit inside a longer text, hence a contains match rather than equality.
        waitFor(() -> texts(profile).contains("Meena Kumar")
                && texts(profile).stream().anyMatch(t -> t.contains("9000000003")));
    }
}

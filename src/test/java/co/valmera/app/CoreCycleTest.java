package co.valmera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import co.valmera.app.ui.common.loginV2.LoginLandingActivity;
import co.valmera.app.ui.common.loginV2.LoginRegistrationActivity;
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
    public void tearDown() {
        backend.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("the screen did not get there in time");
    }

    /** Opens the activity that the intent names (or that takes it), as the host would. */
    private Activity open(Intent intent) throws Exception {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            name = info.activityInfo.name;
        }
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The activity that the given one started next, opened. */
    private Activity next(Activity activity) throws Exception {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) fail(activity.getClass().getSimpleName() + " opened no screen");
        return open(intent);
    }

    private Activity launch() throws Exception {
        Activity splash = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return next(splash);
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** From the login screen: the number, the OTP that the backend sent, then the home it opens. */
    private Activity signIn(String mobile) throws Exception {
        Activity login = launch();
        login.findViewById(R.id.btn_continue).performClick();
        Activity otpScreen = next(login);
        assertTrue(otpScreen instanceof LoginRegistrationActivity);
        ((EditText) otpScreen.findViewById(R.id.et_mobile)).setText(mobile);
        otpScreen.findViewById(R.id.btn_get_otp).performClick();
        View otpField = otpScreen.findViewById(R.id.et_otp);
        waitFor(() -> otpField.getVisibility() == View.VISIBLE);
        ((EditText) otpField).setText(backend.lastOtpFor(mobile));
        otpScreen.findViewById(R.id.btn_verify).performClick();
        waitFor(() -> shadowOf(otpScreen).peekNextStartedActivity() != null);
        return next(next(otpScreen));
    }

    private static Menu bottomTabs(Activity home) throws InterruptedException {
        Menu menu = ((BottomNavigationView) home.findViewById(R.id.bottom_view)).getMenu();
        waitFor(() -> menu.size() == 4);
        return menu;
    }

    @Test
    public void withNobodySignedInTheLauncherOpensTheLoginScreen() throws Exception {
        assertTrue(launch() instanceof LoginLandingActivity);
    }

    @Test
    public void aTutorSignsInWithTheOtpAndGetsTheTutorHomeWithTheBackendsTabs() throws Exception {
        Activity home = signIn("9000000001");
        assertEquals(HomeActivity.class, home.getClass());
        Menu menu = bottomTabs(home);
        assertEquals("Home", menu.getItem(0).getTitle().toString());
        assertEquals("Profile", menu.getItem(3).getTitle().toString());
    }

    @Test
    public void aStudentSignsInToTheStudentHome() throws Exception {
        Activity home = signIn("9000000002");
        assertEquals(StudentHomeActivity.class, home.getClass());
        bottomTabs(home);
    }

    @Test
    public void aParentSignsInToTheParentHome() throws Exception {
        Activity home = signIn("9000000003");
        assertEquals(ParentHomeActivity.class, home.getClass());
        bottomTabs(home);
    }

    @Test
    public void anEmptyMobileIsRefusedAndNoOtpIsAskedFor() throws Exception {
        Activity login = launch();
        login.findViewById(R.id.btn_continue).performClick();
        Activity otpScreen = next(login);
        otpScreen.findViewById(R.id.btn_get_otp).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(otpScreen.getWindow().getDecorView())
                .contains(otpScreen.getString(R.string.check_entered_number)));
        assertEquals(View.GONE, otpScreen.findViewById(R.id.et_otp).getVisibility());
        assertNull(backend.lastOtpFor(""));
    }

    @Test
    public void startingAgainWhileSignedInGoesStraightToThatUsersHome() throws Exception {
        signIn("9000000002");
        assertEquals(StudentHomeActivity.class, launch().getClass());
    }

    /** The home's profile tab. */
    private Activity openProfileTab(Activity home) throws Exception {
        Menu menu = bottomTabs(home);
        ((BottomNavigationView) home.findViewById(R.id.bottom_view)).setSelectedItemId(menu.getItem(3).getItemId());
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    private static View button(Activity activity, int textRes) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(textRes),
                View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) if (view.isShown()) return view;
        fail("no button " + activity.getString(textRes));
        return null;
    }

    @Test
    public void fromTheTutorHomeSettingsLogsOutToTheLoginScreen() throws Exception {
        Activity home = openProfileTab(signIn("9000000001"));
        button(home, R.string.settings).performClick();
        Activity settings = next(home);
        assertTrue(settings instanceof SettingsActivity);
        settings.findViewById(R.id.tvSignOut).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);

        assertTrue(next(settings) instanceof LoginLandingActivity);
        assertNull(app.getAnalyticsHelper().getAccessToken());
        assertEquals(-1, app.getAnalyticsHelper().getUserId());
    }

    @Test
    public void fromAHomeTheProfileShowsTheUsersNameAndNumberFromTheBackend() throws Exception {
        Activity home = openProfileTab(signIn("9000000003"));
        button(home, R.string.profile_view).performClick();
        Activity profile = next(home);
        assertTrue(profile instanceof UserProfileActivity);
        waitFor(() -> texts(profile.getWindow().getDecorView()).contains("Meena Kumar")
                && texts(profile.getWindow().getDecorView()).stream().anyMatch(t -> t.contains("9000000003")));
    }
}

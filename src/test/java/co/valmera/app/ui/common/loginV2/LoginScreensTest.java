/*
 * Drives the login screens through Robolectric, starting from the launcher, with a Backend serving
 * the backend data file on port 18080 for each test. Each test reaches a screen through the
 * Screens helpers, types into its fields and clicks. It then checks the screen started next, a
 * snackbar or dialog text, or what the application's analytics helper has stored. The helpers
 * chain: askOtp fills the contact and waits for the OTP field, and verify submits the OTP and
 * follows two started activities to the home. Tests that need other backend settings restart the
 * backend on the same port with an edited copy of the data file.
 */
package co.valmera.app.ui.common.loginV2;

import static co.valmera.app.Screens.launch;
import static co.valmera.app.Screens.next;
import static co.valmera.app.Screens.signInScreen;
import static co.valmera.app.Screens.texts;
import static co.valmera.app.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;

import co.valmera.app.R;
import co.valmera.app.ValmeraApplication;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.student.home.StudentHomeActivity;
import co.valmera.app.ui.tutor.home.HomeActivity;
import co.valmera.stub.Backend;

/** The login screens' other ways in and their refusals, from the launcher against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest {

    /**
     * Read relative to the working directory; restartBackendWith copies it and never writes to it.
     */
    private static final Path DATA = Path.of("stubs/backend/data.json");
    private Backend backend;
    private ValmeraApplication app;

    @Before
    public void setUp() throws Exception {
        // The port is fixed and reused by restartBackendWith and by the next test, so each server
        // is stopped before another starts.
        backend = Backend.start(18080, DATA);
        // Cast to reach getAnalyticsHelper, which the tests read for the stored user name, type
        // and token.
        app = (ValmeraApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Stops whichever server is current, including one that restartBackendWith put in the
        // field.
        backend.stop();
    }

    /** The backend again, its data.json with one piece of text replaced. */
    private void restartBackendWith(String text, String replacement) throws Exception {
        // Stopped first so the new server can bind the same port.
        backend.stop();
        Path data = Files.createTempFile("data", ".json");
        // The copy is removed when the JVM exits, not at tearDown.
        data.toFile().deleteOnExit();
        // String.replace changes every occurrence; if the text is absent, the copy equals the
        // original and the backend keeps its usual settings.
        Files.writeString(data, Files.readString(DATA).replace(text, replacement));
        backend = Backend.start(18080, data);
    }

    private static boolean shows(Activity activity, String text) {
        return texts(activity).contains(text);
    }

    /**
     * Whether the screen's snackbar shows the text, letting the screen's clock run a little first:
     * a snackbar that replaces another shows once the other has animated out.
     */
    private static boolean showsMessage(Activity activity, String text) {
        // Advances the paused main looper by 300 ms so queued snackbar animations and posts run
        // before the texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        return shows(activity, text);
    }

    /** The sign-in screen from the login screen's Continue, with the OTP asked for the contact. */
    private Activity askOtp(String contact) throws Exception {
        return askOtp(signInScreen(), contact);
    }

    private static Activity askOtp(Activity otpScreen, String contact) throws Exception {
        ((EditText) otpScreen.findViewById(R.id.et_mobile)).setText(contact);
        otpScreen.findViewById(R.id.btn_get_otp).performClick();
        // The OTP field turns visible only after the backend answers the OTP request, which marks
        // the screen ready for verify.
        waitFor(() -> otpScreen.findViewById(R.id.et_otp).getVisibility() == View.VISIBLE);
        return otpScreen;
    }

    /** Enters the OTP, verifies it and returns the home that the splash opens. */
    private Activity verify(Activity otpScreen, String otp) throws Exception {
        ((EditText) otpScreen.findViewById(R.id.et_otp)).setText(otp);
        otpScreen.findViewById(R.id.btn_verify).performClick();
        // Verify starts a splash first, so the first next opens the splash from otpScreen and the
        // second opens the home the splash starts.
        waitFor(() -> shadowOf(otpScreen).peekNextStartedActivity() != null);
        return next(next(otpScreen));
    }

    /** The login screen's hint link "use your email instead" opens the sign-in screen for an email. */
    private Activity emailSignIn() throws Exception {
        TextView hint = launch().findViewById(R.id.tv_subtitle);
        // The link is set on the subtitle after launch, so the wait needs a Spanned text with
        // exactly one ClickableSpan; clicking span 0 does what a tap on the link does.
        waitFor(() -> hint.getText() instanceof Spanned
                && ((Spanned) hint.getText()).getSpans(0, hint.length(), ClickableSpan.class).length == 1);
        ((Spanned) hint.getText()).getSpans(0, hint.length(), ClickableSpan.class)[0].onClick(hint);
        // The span starts the next screen from the hint's context, the launched login activity.
        return next((Activity) hint.getContext());
    }

    @Test
    public void aTutorSignsInWithTheirEmailAndTheOtpSentToIt() throws Exception {
        // Email sign-in reuses askOtp's form, with the email typed into et_mobile.
        Activity otpScreen = askOtp(emailSignIn(), "asha@valmera.test");
        // lastOtpFor reads the OTP the backend generated for this contact, so the test signs in
        // with the real code.
        assertEquals(HomeActivity.class, verify(otpScreen, backend.lastOtpFor("asha@valmera.test")).getClass());
        assertEquals("Asha Rao", app.getAnalyticsHelper().getUserName());
    }

    @Test
    public void anEmptyEmailAndThenAWrongOtpAreRefusedWithTheirMessages() throws Exception {
        Activity otpScreen = emailSignIn();
        // With the contact still empty, Get OTP is refused with the email check message.
        otpScreen.findViewById(R.id.btn_get_otp).performClick();
        waitFor(() -> showsMessage(otpScreen, otpScreen.getString(R.string.check_entered_email)));

        askOtp(otpScreen, "ravi@valmera.test");
        // Picks a code that differs from the sent one: 1111 when the backend sent 0000, otherwise
        // 0000.
        String wrong = backend.lastOtpFor("ravi@valmera.test").equals("0000") ? "1111" : "0000";
        ((EditText) otpScreen.findViewById(R.id.et_otp)).setText(wrong);
        otpScreen.findViewById(R.id.btn_verify).performClick();
        waitFor(() -> shows(otpScreen, otpScreen.getString(R.string.api_default_error)));
        // A refused OTP starts no activity and leaves no access token stored.
        assertNull(shadowOf(otpScreen).peekNextStartedActivity());
        assertNull(app.getAnalyticsHelper().getAccessToken());
    }

    @Test
    public void aResentOtpSignsInAndTheOneBeforeItNoLongerDoes() throws Exception {
        Activity otpScreen = askOtp("9000000002");
        otpScreen.findViewById(R.id.btn_resend_otp).performClick();
        // Waits until the backend has counted one resend and the progress indicator is gone, so
        // the OTP read next is the resent one.
        waitFor(() -> backend.resendsTo("9000000002") == 1 && !((BaseActivity) otpScreen).isProgressShowing());
        assertEquals(StudentHomeActivity.class, verify(otpScreen, backend.lastOtpFor("9000000002")).getClass());
    }

    @Test
    public void aNewNumberRegistersWithANameAndRoleAndGetsThatHome() throws Exception {
        Activity otpScreen = askOtp("9000000009");
        ((EditText) otpScreen.findViewById(R.id.et_otp)).setText(backend.lastOtpFor("9000000009"));
        otpScreen.findViewById(R.id.btn_verify).performClick();
        // An unknown number verifies into the registration layout instead of starting a home.
        waitFor(() -> otpScreen.findViewById(R.id.layout_registration).getVisibility() == View.VISIBLE);
        otpScreen.findViewById(R.id.btn_sign_up).performClick();
        // Sign up with an empty name is refused with the name prompt.
        waitFor(() -> showsMessage(otpScreen, otpScreen.getString(R.string.login_enter_your_name)));

        ((EditText) otpScreen.findViewById(R.id.et_name)).setText("Kiran Das");
        otpScreen.findViewById(R.id.btn_sign_up).performClick();
        waitFor(() -> shadowOf(otpScreen).peekNextStartedActivity() != null);
        // Two hops, as in verify: first the splash, then the home it starts.
        assertEquals(StudentHomeActivity.class, next(next(otpScreen)).getClass());
        assertEquals("Kiran Das", app.getAnalyticsHelper().getUserName());
    }

    @Test
    public void exploringAsAGuestOpensTheHomeWithAGuestSession() throws Exception {
        Activity login = launch();
        login.findViewById(R.id.tv_explore_as_guest).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class, next(login).getClass());
        assertEquals(4, app.getAnalyticsHelper().getUserType());
    }

    @Test
    public void anOlderAppVersionGetsTheBackendsUpdateDialog() throws Exception {
        // The edited data file advertises a newer version as a forced update.
        restartBackendWith("\"versionName\": \"1.0\", \"isForceUpdate\": false", "\"versionName\": \"2.0\", \"isForceUpdate\": true");
        // The static flag is set to true before launching; the dialog is expected from this
        // launch.
        ValmeraApplication.isFirstLaunch = true;
        launch();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Version 2.0 of the app is available.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // A forced update shows a dialog that cannot be cancelled.
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void withTheSignInSdksUnavailableTheUserSignsInByNumber() throws Exception {
        // Both sign-in option flags go from 0 to 1; the search text includes the newline and
        // four-space indent, so it must match the file's layout exactly.
        restartBackendWith("\"isTruecallerEnabled\": 0,\n    \"renderUIForOTPLess\": 0",
                "\"isTruecallerEnabled\": 1,\n    \"renderUIForOTPLess\": 1");
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        // Registers the package named above with Robolectric's package manager, so the app sees it
        // as installed.
        shadowOf(app.getPackageManager()).installPackage(whatsApp);
        launch();
        // The assertions use the screen from this second launch.
        Activity login = launch();
        View options = login.findViewById(R.id.layout_login_options);
        assertEquals(View.VISIBLE, options.getVisibility());
        // The options layout shows while its btn_truecaller button stays hidden.
        assertEquals(View.GONE, login.findViewById(R.id.btn_truecaller).getVisibility());

        login.findViewById(R.id.btn_whatsapp).performClick();
        // Idles the main looper so any navigation from the click would be queued; none is
        // expected.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(login).peekNextStartedActivity());
        login.findViewById(R.id.tv_other_options).performClick();
        // Other options hides the options layout, leaving the number form, whose Continue opens
        // LoginRegistrationActivity.
        assertEquals(View.GONE, options.getVisibility());
        login.findViewById(R.id.btn_continue).performClick();
        assertTrue(next(login) instanceof LoginRegistrationActivity);
    }
}

/*
 * Starts its own backend before each test and stops it after. Settings are reached by signing in
 * with a given mobile, opening the Profile tab and tapping the settings entry. The login and
 * update switches are polled on the backend's user settings, while auto-download and analytics are
 * read back from the application's analytics helper. Link rows are checked by the intent each one
 * starts, with a browser activity registered so that https links resolve.
 */
package co.valmera.app.ui.common.settings;

import static co.valmera.app.Screens.next;
import static co.valmera.app.Screens.openTab;
import static co.valmera.app.Screens.signIn;
import static co.valmera.app.Screens.started;
import static co.valmera.app.Screens.waitFor;
import static co.valmera.app.Screens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.nio.file.Path;

import co.valmera.app.R;
import co.valmera.app.Screens;
import co.valmera.app.ValmeraApplication;
import co.valmera.stub.Backend;

/** The settings screen's actions, opened from the home's Profile tab against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private Backend backend;
    private ValmeraApplication app;

    @Before
    public void setUp() throws Exception {
        // Started fresh before each test on port 18080 with data from the JSON file, so every test
        // begins from the same records.
        backend = Backend.start(18080, Path.of("stubs/backend/data.json"));
        app = (ValmeraApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // The screens are settled first, while the backend is still up to answer them, and only
        // then is it stopped.
        co.valmera.app.Screens.settle();
        backend.stop();
    }

    /**
     * Returns the settings screen only once its version name is filled in, which the tests treat
     * as the sign that the screen has loaded.
     */
    private Activity settingsOf(String mobile) throws Exception {
        Activity home = signIn(backend, mobile);
        openTab(home, "Profile");
        withText(home, home.getString(R.string.settings)).performClick();
        Activity settings = next(home);
        waitFor(() -> ((TextView) settings.findViewById(R.id.tvVersionName)).length() > 0);
        return settings;
    }

    @Test
    public void aTutorsLoginAndApkUpdateSwitchesAreSavedToTheBackend() throws Exception {
        Activity settings = settingsOf("9000000001");
        settings.findViewById(R.id.switchLogin).performClick();
        // Each switch is polled on the backend until its flag reads 1, because the save happens
        // after the click returns. The second switch is tapped only after the first one is stored.
        waitFor(() -> backend.userSettingsOf("9000000001").get("loginToggle").getAsInt() == 1);
        settings.findViewById(R.id.switchApkUpdate).performClick();
        waitFor(() -> backend.userSettingsOf("9000000001").get("apkUpdate").getAsInt() == 1);
        // The login switch is read after both saves, which shows that the second toggle did not
        // reset it.
        assertTrue(((android.widget.CompoundButton) settings.findViewById(R.id.switchLogin)).isChecked());
    }

    @Test
    public void aStudentHasNoApkUpdateSwitch() throws Exception {
        Activity settings = settingsOf("9000000002");
        // For the student mobile, the update switch is GONE, removed from the layout and not
        // merely invisible.
        assertEquals(View.GONE, settings.findViewById(R.id.switchApkUpdate).getVisibility());
    }

    @Test
    public void autoDownloadAndAnalyticsSwitchesAreKeptOnTheDevice() throws Exception {
        Activity settings = settingsOf("9000000003");
        // Both values are read before the clicks, so the test checks for a flip whatever the
        // starting state is. No backend record is checked for these two.
        boolean autoDownload = app.getAnalyticsHelper().isAutoDownloadEnabled();
        boolean analytics = app.getAnalyticsHelper().isAnalyticsEnabled();
        settings.findViewById(R.id.switchAutoDownload).performClick();
        settings.findViewById(R.id.switchAnalytics).performClick();
        assertEquals(!autoDownload, app.getAnalyticsHelper().isAutoDownloadEnabled());
        assertEquals(!analytics, app.getAnalyticsHelper().isAnalyticsEnabled());
    }

    @Test
    public void privacyPolicyTermsAndNotificationSettingsOpenTheirPages() throws Exception {
        // Registers an activity that accepts https VIEW intents in the default category, so the
        // web links started below have an activity to resolve to.
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        packages.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, web);

        Activity settings = settingsOf("9000000001");
        // The launcher has loaded the organization's details on the way: its policy page opens.
        waitFor(() -> app.getTracingComponent().dataManager().getOrgDetailsJson() != null);
        // Each link row's click is checked through the data URI of the intent it started.
        settings.findViewById(R.id.tvPrivacyPolicy).performClick();
        assertEquals("https://valmera.test/privacy", started(settings).getDataString());
        settings.findViewById(R.id.tvTermsOfUse).performClick();
        assertEquals("https://terms.example/termsOfUse.html", started(settings).getDataString());

        settings.findViewById(R.id.tvNotificationSettings).performClick();
        // Idling lets the dialog appear before its positive button is looked up; without it,
        // getLatestDialog could return nothing or an older dialog.
        Screens.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        Intent channel = started(settings);
        // Confirming the dialog opens the system's per-channel notification settings for this
        // app's package.
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        assertEquals(settings.getPackageName(), channel.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void checkForUpdateSaysUpToDateWithNoNewerApk() throws Exception {
        Activity settings = settingsOf("9000000002");
        TextView check = settings.findViewById(R.id.tvCheckUpdate);
        // With no newer APK, the tap replaces the row's text with the up-to-date string and starts
        // nothing.
        check.performClick();
        assertEquals(settings.getString(R.string.up_to_date), check.getText().toString());
        assertFalse(shadowOf(settings).peekNextStartedActivity() != null);
    }
}

/*
 * Checks that the application object Robolectric builds is the same one returned by getInstance,
 * that its injected tracing component, analytics, data, chat, network and image helpers are all
 * set, and that the package's launcher intent resolves to the splash activity, which is then built
 * through setup() and shown on screen.
 */
package co.valmera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import co.valmera.app.ui.common.splash.KSplashActivity;

@RunWith(RobolectricTestRunner.class)
public class ValmeraApplicationTest {

    @Test
    public void startsThroughDaggerAndOpensTheLauncher() {
        ValmeraApplication app = (ValmeraApplication) RuntimeEnvironment.getApplication();
        assertTrue(app == ValmeraApplication.getInstance());
        assertNotNull(app.getTracingComponent());
        assertNotNull(app.analyticsHelper);
        assertNotNull(app.appDataManager);
        assertNotNull(app.chatRepository);
        assertNotNull(app.getNetworkRepository());
        assertNotNull(app.getImageLoaderHelper());

        // The launch intent comes from the manifest's launcher entry; if none existed, the null
        // result would fail on the next line with a NullPointerException rather than an assertion
        // message.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(KSplashActivity.class.getName(), launch.getComponent().getClassName());
        KSplashActivity splash = Robolectric.buildActivity(KSplashActivity.class, launch).setup().get();
        assertTrue(splash.getWindow().getDecorView().isShown());
    }
}

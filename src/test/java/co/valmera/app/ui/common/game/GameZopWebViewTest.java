/*
 * Checks the game screen reached from the home's card and from a built deeplink. The first test
 * takes the URL the web view last loaded, fetches that page from the test backend to confirm what
 * it serves, and checks that back closes the screen. The second builds a SCREEN_GAMES link whose
 * parameter points at another site and expects the screen to load nothing and finish.
 */
package co.valmera.app.ui.common.game;

import static co.valmera.app.Screens.next;
import static co.valmera.app.Screens.open;
import static co.valmera.app.Screens.signIn;
import static co.valmera.app.ui.common.dynamicscreen.DynamicScreenTest.tapCard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import co.valmera.app.BackendTest;
import co.valmera.app.R;
import co.valmera.app.data.model.common.deeplink.DeeplinkModel;
import utilities.DeeplinkNavigator;

/** The game page, from the tutor home's card (a link the backend sends). */
@RunWith(RobolectricTestRunner.class)
public class GameZopWebViewTest extends BackendTest {

    @Test
    public void theGameOpensTheBackendsPageAndBackLeaves() throws Exception {
        Activity home = signIn(backend, "9000000001");
        tapCard(home, "Brain games");
        Activity game = next(home);
        assertTrue(game instanceof GameZopWebViewActivity);
        String url = shadowOf((WebView) game.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertEquals("http://127.0.0.1:18080/games/", url);
        // The shadow WebView renders nothing, so the page is fetched directly to check its
        // content.
        try (InputStream page = new URL(url).openStream()) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("Brain games"));
        }
        game.onBackPressed();
        assertTrue(game.isFinishing());
    }

    @Test
    public void aLinkToAnotherSiteIsNotLoadedInTheGameView() throws Exception {
        Activity home = signIn(backend, "9000000001");
        DeeplinkModel link = new DeeplinkModel();
        link.setScreen("SCREEN_GAMES");
        link.setParamOne("https://example.org/page");
        Activity game = open(DeeplinkNavigator.buildIntent(home, link));
        // A null last URL shows nothing was loaded at all, not merely some other page.
        assertNull(shadowOf((WebView) game.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertTrue(game.isFinishing());
    }
}

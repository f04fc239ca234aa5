/*
 * Drives a signed-in user from a course web page to the online video player, then checks the
 * player's quality menu. The page's JS bridge is called directly with a play action whose JSON
 * carries the media URL, and that URL must come back as the player's current media item. The test
 * then advances the main looper until the quality control is visible, opens its popup and clicks a
 * row by its label. Last, it reads the track override that this click installed in the player's
 * track selection parameters.
 */
package co.valmera.app.ui.common.offline;

import static co.valmera.app.Screens.next;
import static co.valmera.app.Screens.open;
import static co.valmera.app.Screens.signIn;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import co.valmera.app.BackendTest;
import co.valmera.app.R;
import co.valmera.app.data.model.common.deeplink.DeeplinkModel;
import co.valmera.app.ui.common.aboutus.CommonWebViewActivity;
import co.valmera.app.ui.common.offline.player.OnlineExoPlayerActivity;
import co.valmera.app.ui.common.videostore.webview.WebViewJSBridge;
import utilities.DeeplinkNavigator;

/** The online player: a course page's Play opens the backend's video; its quality menu picks a track. */
@RunWith(RobolectricTestRunner.class)
public class OnlinePlayerTest extends BackendTest {

    /**
     * The local backend's port is the same one SettingsScreensTest starts its backend on. The
     * string goes into the bridge JSON and is also parsed for the player check, so both sides use
     * this one constant.
     */
    private static final String URL = "http://127.0.0.1:18080/v2/courses/media/welcome.mp4";

    @Test
    public void aCoursesVideoPlaysOnlineAndItsQualityMenuPicksATrack() throws Exception {
        Activity home = signIn(backend, "9000000001");
        // Robolectric's device decodes no video: the setting that lists every quality is on.
        home.getSharedPreferences("valmera_pref", 0).edit().putBoolean("PREF_KEY_SHOW_ALL_VIDEO_QUALITIES", true).commit();
        DeeplinkModel link = new DeeplinkModel();
        link.setScreen("UTIL_WEBVIEW");
        link.setParamOne("https://valmera.test/courses/101/page");
        // DeeplinkNavigator builds the same intent the app builds for a web-view link, so the page
        // opens with its bridge registered under CommonWebViewActivity.BRIDGE_NAME.
        Activity page = open(DeeplinkNavigator.buildIntent(home, link));
        ((WebViewJSBridge) shadowOf((WebView) page.findViewById(R.id.web_view)).getJavascriptInterface(CommonWebViewActivity.BRIDGE_NAME))
                .performAction("ACTION_PLAY_VIDEO", "{\"id\": 7002, \"courseId\": 101, \"contentType\": 2, \"name\": \"Welcome to the course\", \"url\": \"" + URL + "\"}");
        // The play action starts a new screen and leaves the page in place; next returns that
        // started screen.
        Activity player = next(page);
        assertEquals(OnlineExoPlayerActivity.class, player.getClass());
        // The player is read from the PlayerView, so the checks below use the instance the
        // activity built.
        Player exo = ((PlayerView) player.findViewById(R.id.player_view)).getPlayer();
        assertEquals(Uri.parse(URL), exo.getCurrentMediaItem().localConfiguration.uri);

        View quality = player.findViewById(R.id.ll_quality);
        // The quality control is shown only after the player has its tracks. The loop advances the
        // main looper 50 ms at a time, at most 200 times (10 seconds of simulated time), and stops
        // as soon as the control is visible.
        for (int i = 0; i < 200 && quality.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        quality.performClick();
        ViewGroup items = (ViewGroup) shadowOf(player.getApplication()).getLatestPopupWindow().getContentView();
        // With the show-all-qualities preference set above, the menu lists every track of the
        // backend's video, and two rows are expected.
        assertEquals(2, items.getChildCount());
        // Rows are matched by label, not by position, so a change in menu order does not break the
        // test.
        for (int i = 0; i < items.getChildCount(); i++) {
            if ("1280 x 720".contentEquals(((TextView) items.getChildAt(i)).getText())) items.getChildAt(i).performClick();
        }
        // The row click installs the override. Taking the first value relies on there being one,
        // and iterator().next() throws NoSuchElementException if the map is empty.
        TrackSelectionOverride chosen = exo.getTrackSelectionParameters().overrides.values().iterator().next();
        // The selected group's first format must be 720 high, which ties the clicked label to the
        // track actually chosen.
        assertEquals(720, chosen.mediaTrackGroup.getFormat(0).height);
    }
}

/*
 * Drives the notification landing screen with push payloads and checks where each tap leads, for a
 * user signed in against the test backend. tap builds the push intent with its JSON text under
 * param_json_object, opens the landing screen and asserts it is already finishing. Each test
 * therefore inspects only the screen or intent that landing handed off to. A payload with a
 * deeplink leads to the screen it names, one with openLinkExternally 0 and an openUrl leads to the
 * web page, and an older payload type or text that is not JSON leads to the tutor home.
 */
package co.valmera.app.ui.common.deeplink;

import static co.valmera.app.Screens.next;
import static co.valmera.app.Screens.open;
import static co.valmera.app.Screens.signIn;
import static co.valmera.app.Screens.started;
import static co.valmera.app.Screens.texts;
import static co.valmera.app.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import co.valmera.app.BackendTest;
import co.valmera.app.ui.common.aboutus.CommonWebViewActivity;
import co.valmera.app.ui.common.notifications.recieve.NotificationPanelActivity;
import co.valmera.app.ui.tutor.home.HomeActivity;

/** A tapped push notification: the landing screen opens what its payload names, then closes. */
@RunWith(RobolectricTestRunner.class)
public class NotificationLandingTest extends BackendTest {

    /** The signed-in user's tap on a push with this payload: the landing screen, as the push's intent opens it. */
    private static Activity tap(Activity home, String payload) throws Exception {
        Intent push = new Intent(home, NotificationLandingActivity.class).putExtra("param_json_object", payload);
        Activity landing = open(push);
        // Landing only forwards, so it must have decided and begun closing while being created,
        // before any test looks at what it started.
        assertTrue(landing.isFinishing());
        return landing;
    }

    @Test
    public void aTappedPushOpensTheScreenItsLinkNames() throws Exception {
        Activity home = signIn(backend, "9000000001");
        // The deeplink value is JSON text nested inside the JSON, hence the triple escaping; with
        // openLinkExternally at -1 the deeplink, not a URL, picks the target.
        Activity landing = tap(home, "{\"type\": \"new_push\", \"title\": \"Holiday\", \"openLinkExternally\": -1,"
                + " \"deeplink\": \"{\\\"screen\\\": \\\"SCREEN_NOTIFICATIONS\\\"}\"}");
        Activity panel = next(landing);
        assertEquals(NotificationPanelActivity.class, panel.getClass());
        waitFor(() -> texts(panel).contains("The institute is closed on Monday"));
    }

    @Test
    public void aPushWithAPageOrNoLinkOpensThePageOrTheHome() throws Exception {
        Activity home = signIn(backend, "9000000001");
        Intent page = started(tap(home, "{\"type\": \"new_push\", \"openLinkExternally\": 0, \"openUrl\": \"https://valmera.test/fees\"}"));
        assertEquals(CommonWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://valmera.test/fees", page.getStringExtra("PARAM_URL"));

        // A payload with only a type other than new_push goes to the home, which receives that
        // type as an extra.
        Intent older = started(tap(home, "{\"type\": \"batch_announcement\"}"));
        assertEquals(HomeActivity.class.getName(), older.getComponent().getClassName());
        assertEquals("batch_announcement", older.getStringExtra("type"));

        // Text that is not JSON still lands on the home instead of failing.
        Intent none = started(tap(home, "not a payload"));
        assertEquals(HomeActivity.class.getName(), none.getComponent().getClassName());
    }
}

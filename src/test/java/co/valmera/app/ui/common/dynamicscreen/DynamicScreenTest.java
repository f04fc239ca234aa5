/*
 * Checks the tutor home's cards, which come from the test backend, and the screens their links
 * open. tapCard waits for a title to appear and clicks the title's parent view, since the card and
 * not its text takes the click. The game and leaderboard tests import tapCard as well. One test
 * follows a card whose link leaves by intent action; the others open a dynamic screen and check
 * its cards.
 */
package co.valmera.app.ui.common.dynamicscreen;

import static co.valmera.app.Screens.next;
import static co.valmera.app.Screens.signIn;
import static co.valmera.app.Screens.started;
import static co.valmera.app.Screens.texts;
import static co.valmera.app.Screens.waitFor;
import static co.valmera.app.Screens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import co.valmera.app.BackendTest;
import co.valmera.app.ui.tutor.home.HomeActivity;

/** The tutor home's Home tab (the backend's cards for its query) and the dynamic screen that a card's link opens. */
@RunWith(RobolectricTestRunner.class)
public class DynamicScreenTest extends BackendTest {

    /** Taps the card that shows this title (the card, not its title, takes the tap). */
    public static void tapCard(Activity activity, String title) throws InterruptedException {
        // Cards arrive from the backend after the screen opens, so clicking before the title shows
        // would find no view.
        waitFor(() -> texts(activity).contains(title));
        ((View) withText(activity, title).getParent()).performClick();
    }

    @Test
    public void theHomeTabShowsTheBackendsCardsAndACardOpensItsLink() throws Exception {
        Activity home = signIn(backend, "9000000001");
        assertTrue(home instanceof HomeActivity);
        waitFor(() -> texts(home).contains("Study planner") && texts(home).contains("Brain games"));
        tapCard(home, "Science notes");
        // Batch details is reached by an intent action, so the started intent is checked rather
        // than opened.
        Intent batch = started(home);
        assertEquals("co.valmera.app.deeplink.SCREEN_BATCH_DETAILS", batch.getAction());
    }

    /** The tutor's reports (the SCREEN_REPORTS page, opened by the home's card): the backend's figures. */
    @Test
    public void theTutorsReportsShowTheBackendsFigures() throws Exception {
        Activity home = signIn(backend, "9000000001");
        tapCard(home, "Batch reports");
        Activity reports = next(home);
        assertTrue(reports instanceof DynamicScreenActivity);
        waitFor(() -> texts(reports).contains("Active students"));
        assertTrue(texts(reports).containsAll(java.util.Arrays.asList("Reports", "Batches", "2", "Join requests")));
    }

    @Test
    public void aDynamicScreenOpenedByItsLinkShowsTheCardsOfItsQuery() throws Exception {
        Activity home = signIn(backend, "9000000001");
        tapCard(home, "Study planner");
        Activity screen = next(home);
        assertTrue(screen instanceof DynamicScreenActivity);
        waitFor(() -> texts(screen).contains("Revise chapter 4") && texts(screen).contains("Practice puzzles"));
        assertTrue(texts(screen).contains("Study planner"));
        // A card from the home's query must not appear here: the dynamic screen shows only its own
        // query's cards.
        assertTrue(!texts(screen).contains("Science notes"));
        tapCard(screen, "Practice puzzles");
        // A card's link on the dynamic screen starts the games screen by action, as the home's
        // cards do.
        assertEquals("co.valmera.app.deeplink.SCREEN_GAMES", started(screen).getAction());
    }
}

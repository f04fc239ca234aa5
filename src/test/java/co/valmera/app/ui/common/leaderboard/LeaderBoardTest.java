package co.valmera.app.ui.common.leaderboard;

import static co.valmera.app.Screens.idle;
import static co.valmera.app.Screens.next;
import static co.valmera.app.Screens.signIn;
import static co.valmera.app.Screens.texts;
import static co.valmera.app.Screens.waitFor;
import static co.valmera.app.ui.common.dynamicscreen.DynamicScreenTest.tapCard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import co.valmera.app.BackendTest;
import co.valmera.app.R;

/** A test's leaderboard, from the tutor home's card (a link the backend sends). */
@RunWith(RobolectricTestRunner.class)
public class LeaderBoardTest extends BackendTest {

    @Test
    public void theBatchAndInstituteTabsShowTheRanksAndScoresFromTheBackend() throws Exception {
        Activity home = signIn(backend, "9000000001");
        tapCard(home, "Algebra test leaderboard");
        Activity board = next(home);
        assertTrue(board instanceof LeaderBoardActivity);
        // The batch page: the test's scores in Class 10 Maths only (Ravi is first there).
        waitFor(() -> texts(board).contains("1. Ravi Kumar") && texts(board).contains("Score 42/50"));
        assertEquals(View.VISIBLE, board.findViewById(R.id.cl_share_whatsapp_button).getVisibility());
        // The institute page: every batch's scores, best first; it does not share.
        ((ViewPager) board.findViewById(R.id.view_pager_leaderboard)).setCurrentItem(1);
        idle();
        waitFor(() -> texts(board).contains("1. Kiran Das") && texts(board).contains("2. Ravi Kumar"));
        assertEquals(View.GONE, board.findViewById(R.id.cl_share_whatsapp_button).getVisibility());
    }
}

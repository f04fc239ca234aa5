/*
 * Signs in through the Screens helpers and checks the notification panel's lists and a
 * notification's detail, for a tutor and for a student. The data comes from the Backend that
 * BackendTest provides. panelFromTutorHome is shared with CreateNotificationsTest: it waits for
 * the stored org details, then for the toolbar image, before clicking it. Tabs are switched
 * through the ViewPager directly, and rows are tapped by climbing from their text to the list's
 * child.
 */
package co.valmera.app.ui.common.notifications;

import static co.valmera.app.Screens.next;
import static co.valmera.app.Screens.open;
import static co.valmera.app.Screens.signIn;
import static co.valmera.app.Screens.texts;
import static co.valmera.app.Screens.waitFor;
import static co.valmera.app.Screens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import co.valmera.app.BackendTest;
import co.valmera.app.R;
import co.valmera.app.ValmeraApplication;
import co.valmera.app.ui.common.notifications.details.NotificationDetailActivity;
import co.valmera.app.ui.common.notifications.recieve.NotificationPanelActivity;
import co.valmera.stub.Backend;

/** The notification panel and a notification's detail, from sign-in against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends BackendTest {

    /** The tutor home's toolbar item (from the backend) opens the notification panel. */
    static Activity panelFromTutorHome(Backend backend) throws Exception {
        // 9000000001 signs in as the tutor in the backend data.
        Activity home = signIn(backend, "9000000001");
        // The launcher has fetched the org's details (its notification panel setting) on the way.
        waitFor(() -> ((ValmeraApplication) home.getApplication()).getTracingComponent().dataManager().getOrgDetailsJson() != null);
        ViewGroup items = home.findViewById(R.id.toolbar_items_layout);
        // The toolbar image appears after the home renders, so the wait looks it up inside the
        // toolbar items layout until it exists.
        waitFor(() -> items.findViewById(R.id.toolbar_image) != null);
        items.findViewById(R.id.toolbar_image).performClick();
        return next(home);
    }

    private static void tapRow(Activity activity, String text) {
        View row = withText(activity, text);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        row.performClick();
    }

    @Test
    public void aTutorSeesTheirReceivedNotificationsAndOpensASentOnesDetail() throws Exception {
        Activity panel = panelFromTutorHome(backend);
        assertEquals(NotificationPanelActivity.class, panel.getClass());
        waitFor(() -> texts(panel).contains("The institute is closed on Monday"));
        assertTrue(texts(panel).contains("The June fee is due on Friday"));
        // Scheduled(1) in the tab title shows the scheduled count has loaded too.
        waitFor(() -> texts(panel).contains("Scheduled(1)"));

        ((ViewPager) panel.findViewById(R.id.view_pager_notifications)).setCurrentItem(1);
        waitFor(() -> texts(panel).contains("Physics moves to 5 pm"));
        tapRow(panel, "Physics moves to 5 pm");
        Activity detail = next(panel);
        assertEquals(NotificationDetailActivity.class, detail.getClass());
        List<String> shown = texts(detail);
        assertTrue(shown.containsAll(java.util.Arrays.asList("Class moved", "Physics moves to 5 pm", "Sent", "Ravi Kumar")));
    }

    @Test
    public void deletingASentNotificationTakesItFromTheSentList() throws Exception {
        Activity panel = panelFromTutorHome(backend);
        ((ViewPager) panel.findViewById(R.id.view_pager_notifications)).setCurrentItem(1);
        waitFor(() -> texts(panel).contains("Physics moves to 5 pm"));
        tapRow(panel, "Physics moves to 5 pm");
        Activity detail = next(panel);
        shadowOf(detail).clickMenuItem(R.id.option_delete);
        waitFor(detail::isFinishing);
        // Delete from the detail's menu finishes the detail with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());

        // Reopens the panel through its deeplink action, limited to the app's package, so the
        // lists are fetched from the backend again.
        Activity again = open(new Intent("co.valmera.app.deeplink.SCREEN_NOTIFICATIONS").setPackage(panel.getPackageName()));
        waitFor(() -> texts(again).contains("No notifications yet"));
        assertFalse(texts(again).contains("Physics moves to 5 pm"));
    }

    @Test
    public void aStudentReceivesOnlyWhatWasSentToThemAndCannotSend() throws Exception {
        // 9000000002 signs in as a student; the panel is opened by deeplink rather than from the
        // home.
        Activity home = signIn(backend, "9000000002");
        Activity panel = open(new Intent("co.valmera.app.deeplink.SCREEN_NOTIFICATIONS").setPackage(home.getPackageName()));
        waitFor(() -> texts(panel).contains("Physics moves to 5 pm"));
        assertFalse(texts(panel).contains("Chapter 4 test at 10 am"));
        // Notifications not sent to the student stay out of their panel.
        assertFalse(texts(panel).contains("The June fee is due on Friday"));
        assertEquals(View.GONE, panel.findViewById(R.id.tab_layout).getVisibility());
        // A student gets neither the tabs nor the create button.
        assertFalse(panel.findViewById(R.id.fab_create_notification).isShown());
    }
}

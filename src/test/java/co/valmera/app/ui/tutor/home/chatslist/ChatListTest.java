/*
 * Tests sign in by mobile number, open the Chats tab of whatever home that account reaches and
 * wait for the names the backend returns. A student account must see its own conversations and
 * group but not another user's conversation. The last test finds the visible student-groups link,
 * follows it and checks that the groups screen lists a group and no person's conversation.
 */
package co.valmera.app.ui.tutor.home.chatslist;

import static co.valmera.app.Screens.next;
import static co.valmera.app.Screens.openTab;
import static co.valmera.app.Screens.signIn;
import static co.valmera.app.Screens.texts;
import static co.valmera.app.Screens.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import co.valmera.app.BackendTest;
import co.valmera.app.R;

/** The homes' chats tab and the student groups screen it links to, from sign-in, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class ChatListTest extends BackendTest {

    /** Signs in with the OTP the backend sent and opens the chats tab of the user's home. */
    private Activity chatsTab(String mobile) throws Exception {
        // signIn lands on the home that matches the account, so this one helper serves both the
        // tutor and the student.
        Activity home = signIn(backend, mobile);
        openTab(home, "Chats");
        return home;
    }

    @Test
    public void theTutorsChatsTabShowsTheirConversationsAndGroupsFromTheBackend() throws Exception {
        Activity home = chatsTab("9000000001");
        waitFor(() -> texts(home).contains("Ravi Kumar") && texts(home).contains("Meena Kumar")
                && texts(home).contains("Class 10 Maths"));
    }

    @Test
    public void aStudentSeesOnlyTheirOwnConversationsNamedAfterTheOtherSide() throws Exception {
        Activity home = chatsTab("9000000002");
        waitFor(() -> texts(home).contains("Asha Rao") && texts(home).contains("Class 10 Maths"));
        assertFalse(texts(home).contains("Meena Kumar"));
    }

    @Test
    public void theStudentGroupsLinkOpensTheStudentGroupsScreenListingThem() throws Exception {
        Activity home = chatsTab("9000000001");
        waitFor(() -> texts(home).contains("Student groups"));
        ArrayList<View> links = new ArrayList<>();
        // Several views can carry this text, such as copies in tabs that are not shown. The loop
        // keeps the last view that both has the link id and is shown.
        home.getWindow().getDecorView().findViewsWithText(links, "Student groups", View.FIND_VIEWS_WITH_TEXT);
        View link = null;
        for (View view : links) if (view.getId() == R.id.tvStudentGroupsLink && view.isShown()) link = view;
        assertTrue(link != null);
        link.performClick();
        Activity groups = next(home);
        assertTrue(groups instanceof StudentGroupsActivity);
        waitFor(() -> texts(groups).contains("Class 10 study circle"));
        // The groups screen lists groups only, so a name from the chats list must not appear
        // there.
        assertFalse(texts(groups).contains("Ravi Kumar"));
    }
}

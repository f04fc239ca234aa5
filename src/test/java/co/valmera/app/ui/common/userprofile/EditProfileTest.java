/*
 * Signs a student in, opens their profile from the Profile tab, and drives the add/edit parent
 * screen through save. That helper fills the form, taps save and waits for the screen to finish
 * with a success result. Outcomes are checked on the backend's user records, looked up by mobile,
 * including the student's list of parent ids.
 */
package co.valmera.app.ui.common.userprofile;

import static co.valmera.app.Screens.next;
import static co.valmera.app.Screens.openTab;
import static co.valmera.app.Screens.signIn;
import static co.valmera.app.Screens.texts;
import static co.valmera.app.Screens.waitFor;
import static co.valmera.app.Screens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import co.valmera.app.BackendTest;
import co.valmera.app.R;
import co.valmera.app.Screens;
import co.valmera.app.ui.common.userprofile.editparent.AddEditParentActivity;

/** Editing a profile, and adding or editing a student's parent, from the user's profile. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileTest extends BackendTest {

    /** The student's own profile from their home's Profile tab, with its info tab loaded. */
    private static Activity studentProfile(Activity home) throws Exception {
        openTab(home, "Profile");
        withText(home, home.getString(R.string.profile_view)).performClick();
        Activity profile = next(home);
        // The profile counts as loaded once the existing parent's name-and-mobile line appears;
        // callers then find rows by their text.
        waitFor(() -> texts(profile).contains("Meena Kumar (9000000003)"));
        return profile;
    }

    /**
     * Fills the name, and the mobile too unless it is null; null leaves the field untouched, which
     * is needed where the field is disabled. Fails if the screen does not finish or finishes
     * without RESULT_OK.
     */
    private static void save(Activity screen, String name, String mobile) throws InterruptedException {
        ((EditText) screen.findViewById(R.id.et_parent_name)).setText(name);
        if (mobile != null) ((EditText) screen.findViewById(R.id.et_parent_mobile)).setText(mobile);
        screen.findViewById(R.id.btn_save).performClick();
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void aStudentAddsAParentThenEditsThem() throws Exception {
        Activity home = signIn(backend, "9000000002");
        Activity profile = studentProfile(home);
        withText(profile, profile.getString(R.string.add_parent)).performClick();
        Activity add = next(profile);
        assertTrue(add instanceof AddEditParentActivity);
        save(add, "Suresh Kumar", "9000000004");
        // The new parent becomes a backend user under the entered mobile, and their id appears in
        // the student's parentUserIds.
        assertEquals("Suresh Kumar", backend.user("9000000004").get("name").getAsString());
        assertTrue(backend.user("9000000002").getAsJsonArray("parentUserIds")
                .contains(backend.user("9000000004").get("id")));

        // The reopened profile lists the new parent; as they have not signed up, their number is editable.
        Activity reopened = studentProfile(home);
        // The new parent's line can arrive after the line studentProfile waited for, so it is
        // waited for separately.
        waitFor(() -> texts(reopened).contains("Suresh Kumar (9000000004)"));
        withText(reopened, "Edit Suresh Kumar").performClick();
        Activity edit = next(reopened);
        // A parent who has not signed up keeps an editable mobile field.
        assertTrue(edit.findViewById(R.id.et_parent_mobile).isEnabled());
        // Changing the mobile stores the edited name under the new number, so the lookup uses the
        // new mobile.
        save(edit, "Suresh K Rao", "9000000006");
        assertEquals("Suresh K Rao", backend.user("9000000006").get("name").getAsString());
    }

    @Test
    public void aNumberEnteredWithTheCountryCodeIsSavedWithoutIt() throws Exception {
        // Set before sign-in, so the app sees this organization setting from the start.
        backend.setOrganizationSaveUserInfoType(1);
        Activity profile = studentProfile(signIn(backend, "9000000002"));
        withText(profile, profile.getString(R.string.add_parent)).performClick();
        Activity add = next(profile);
        ((EditText) add.findViewById(R.id.et_parent_email)).setText("suresh@valmera.test");
        // The mobile is entered with a country code and a space, yet the user is found under the
        // ten-digit number, so both are dropped on save.
        save(add, "Suresh Kumar", "+91 9000000004");
        assertEquals("suresh@valmera.test", backend.user("9000000004").get("email").getAsString());
    }

    @Test
    public void aSignedUpParentsNumberCannotBeChangedAndATooShortNameIsRefused() throws Exception {
        Activity profile = studentProfile(signIn(backend, "9000000002"));
        withText(profile, "Edit Meena Kumar").performClick();
        Activity edit = next(profile);
        // A signed-up parent's mobile field is disabled, which is why save is called with a null
        // mobile below.
        assertTrue(!edit.findViewById(R.id.et_parent_mobile).isEnabled());
        ((EditText) edit.findViewById(R.id.et_parent_name)).setText("Me");
        edit.findViewById(R.id.btn_save).performClick();
        // Idling lets any pending work run before the check that the too-short name left the
        // screen open.
        Screens.idle();
        assertTrue(!edit.isFinishing());
        save(edit, "Meena R Kumar", null);
        assertEquals("Meena R Kumar", backend.user("9000000003").get("name").getAsString());
    }
}

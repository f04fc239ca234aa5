/*
 * Edits the signed-in student's basic information through the edit screen opened from the
 * profile's info section, checking what the test backend stores. openEdit walks home, the Profile
 * tab, the profile view and the section's Edit, then waits for the four rows. row indexes those
 * rows as name, email, mobile, city, and save triggers the submit menu item. A name or city change
 * saves directly; an email change, with the organization international, is verified by OTP to the
 * mobile, then after a confirm dialog by OTP to the new email.
 */
package co.valmera.app.ui.common.edituserprofile;

import static co.valmera.app.Screens.next;
import static co.valmera.app.Screens.openTab;
import static co.valmera.app.Screens.signIn;
import static co.valmera.app.Screens.texts;
import static co.valmera.app.Screens.waitFor;
import static co.valmera.app.Screens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import co.valmera.app.BackendTest;
import co.valmera.app.R;
import co.valmera.app.Screens;

/** A profile's info section edited from the profile's info tab (EditUserProfile). */
@RunWith(RobolectricTestRunner.class)
public class EditUserProfileTest extends BackendTest {

    /** The student's own profile, its info section's Edit: the edit screen. */
    private Activity[] openEdit() throws Exception {
        Activity home = signIn(backend, "9000000002");
        openTab(home, "Profile");
        withText(home, home.getString(R.string.profile_view)).performClick();
        Activity profile = next(home);
        waitFor(() -> texts(profile).contains("Basic Information"));
        withText(profile, "Edit Basic Information").performClick();
        Activity edit = next(profile);
        assertTrue(edit instanceof EditUserProfile);
        // Rows are recycled views, so indexing them by child position in row only works once all
        // four are laid out.
        waitFor(() -> ((RecyclerView) edit.findViewById(R.id.recycler_view)).getChildCount() == 4);
        // The profile screen is returned too, because one test delivers the edit screen's result
        // to it.
        return new Activity[]{profile, edit};
    }

    /** The row's value field (rows: name, email, mobile, city). */
    private static EditText row(Activity edit, int position) {
        RecyclerView list = edit.findViewById(R.id.recycler_view);
        return list.getChildAt(position).findViewById(R.id.et_value);
    }

    private static void save(Activity edit) {
        // option_1 is the save item; clicking it through the shadow runs the menu handler without
        // a real toolbar.
        shadowOf(edit).clickMenuItem(R.id.option_1);
    }

    /** The OTP sheet, once its OTP has been sent: the OTP that went to the contact (or a wrong one) typed and verified. */
    private void verifyOtp(Activity edit, String contact, boolean right) throws Exception {
        waitFor(() -> ((FragmentActivity) edit).getSupportFragmentManager().findFragmentByTag("OtpVerifyBottomSheet") != null);
        DialogFragment fragment = (DialogFragment) ((FragmentActivity) edit).getSupportFragmentManager()
                .findFragmentByTag("OtpVerifyBottomSheet");
        // The backend's OTP is read only after the sheet's session id is set, so the code for this
        // send has been recorded.
        waitFor(() -> new ViewModelProvider(fragment).get(bottomsheet.OtpVerifyViewModel.class).getSessionId().getValue() != null);
        String otp = backend.lastOtpFor(contact);
        Dialog sheet = fragment.requireDialog();
        ((EditText) sheet.findViewById(R.id.et_otp)).setText(right ? otp : "0000".equals(otp) ? "1111" : "0000");
        sheet.findViewById(R.id.btn_verify_otp).performClick();
    }

    @Test
    public void theNameAndCityChangedAreKeptAndTheProfileShowsThem() throws Exception {
        Activity[] screens = openEdit();
        Activity edit = screens[1];
        row(edit, 0).setText("Ravi K");
        row(edit, 3).setText("Pune");
        save(edit);
        // The stored values are read only once the edit screen is finishing.
        waitFor(edit::isFinishing);
        assertEquals("Ravi K", backend.user("9000000002").get("name").getAsString());
        assertEquals("Pune", backend.user("9000000002").get("city").getAsString());

        // The profile started the edit screen for a result; the new summary text is expected only
        // after RESULT_OK is handed back by hand.
        Intent started = shadowOf(screens[0]).getNextStartedActivityForResult().intent;
        shadowOf(screens[0]).receiveResult(started, Activity.RESULT_OK, new Intent());
        // The summary is one text with newline-separated lines; email and mobile are unchanged
        // from the backend's data.
        waitFor(() -> texts(screens[0]).contains("Name: Ravi K\nEmail: ravi@valmera.test\nMobile: 9000000002\nCity: Pune"));
    }

    @Test
    public void anEmailChangeIsVerifiedByOtpToTheMobileThenToTheNewEmail() throws Exception {
        backend.setOrganizationInternational(true);
        Activity edit = openEdit()[1];
        row(edit, 1).setText("ravi.kumar@valmera.test");
        save(edit);
        // The first OTP goes to the current mobile, not to the new email.
        verifyOtp(edit, "9000000002", true);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive) != null);
        // This dialog between the two verifications must be accepted before the OTP to the new
        // email is sent.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        verifyOtp(edit, "ravi.kumar@valmera.test", true);
        waitFor(edit::isFinishing);
        assertEquals("ravi.kumar@valmera.test", backend.user("9000000002").get("email").getAsString());
    }

    @Test
    public void anEmptyMandatoryRowOrAWrongOtpIsRefused() throws Exception {
        backend.setOrganizationInternational(true);
        Activity edit = openEdit()[1];
        row(edit, 0).setText("");
        save(edit);
        // An empty name is refused with a toast and the screen stays open.
        assertEquals("Name is mandatory", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());

        row(edit, 0).setText("Ravi Kumar");
        row(edit, 1).setText("ravi.kumar@valmera.test");
        save(edit);
        verifyOtp(edit, "9000000002", false);
        Dialog sheet = ((DialogFragment) ((FragmentActivity) edit).getSupportFragmentManager()
                .findFragmentByTag("OtpVerifyBottomSheet")).requireDialog();
        // String.valueOf turns a null error into text, so the comparison cannot throw while the
        // error is not yet set.
        waitFor(() -> "Invalid OTP".contentEquals(String.valueOf(((EditText) sheet.findViewById(R.id.et_otp)).getError())));
        // A failed verification leaves the old email stored.
        assertEquals("ravi@valmera.test", backend.user("9000000002").get("email").getAsString());
    }
}

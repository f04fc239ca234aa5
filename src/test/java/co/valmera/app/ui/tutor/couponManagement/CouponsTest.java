/*
 * Robolectric tests for the tutor's coupon screens, run against the backend's coupon data. The
 * backend starts with three coupons. Each test starts at couponList(), which signs in and opens
 * the listing. nameAndCodeScreen() then walks the discount step and returns the name-and-code
 * screen, which is where creation continues. The tests cover search, creation of public and
 * private coupons, code validation, deactivation, deletion, history and help. To see what the
 * backend now holds, a test opens the listing again through its deep-link action and checks the
 * coupon count shown there.
 */
package co.valmera.app.ui.tutor.couponManagement;

import static co.valmera.app.Screens.next;
import static co.valmera.app.Screens.open;
import static co.valmera.app.Screens.signIn;
import static co.valmera.app.Screens.tapToolbarItem;
import static co.valmera.app.Screens.texts;
import static co.valmera.app.Screens.waitFor;
import static co.valmera.app.Screens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import co.valmera.app.BackendTest;
import co.valmera.app.R;
import co.valmera.app.ui.tutor.couponManagement.couponCourseDetails.CouponCourseDetails;
import co.valmera.app.ui.tutor.couponManagement.couponCreationDiscountType.CouponCreateDiscountType;
import co.valmera.app.ui.tutor.couponManagement.couponHelp.CouponHelp;
import co.valmera.app.ui.tutor.couponManagement.couponHistory.CouponHistory;
import co.valmera.app.ui.tutor.couponManagement.couponListing.CouponListing;
import co.valmera.app.ui.tutor.couponManagement.coupondetails.CouponDetails;
import co.valmera.app.ui.tutor.couponManagement.couponSelectedCourses.CouponSelectedCourses;
import co.valmera.app.ui.tutor.couponManagement.couponStudentDetails.CouponStudentDetails;
import co.valmera.app.ui.tutor.couponManagement.couponStudentSelection.CouponStudentSelection;
import co.valmera.app.ui.tutor.couponManagement.createCoupon.CreateCoupon;

/** Coupons, from the tutor home's coupons toolbar item (a link from the backend) against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class CouponsTest extends BackendTest {

    /** Signs the tutor in and taps the home's coupons item. */
    private Activity couponList() throws Exception {
        // Each call signs in again, so every test begins from a fresh home screen.
        Activity home = signIn(backend, "9000000001");
        tapToolbarItem(home, "SCREEN_COUPONS");
        Activity list = next(home);
        assertEquals(CouponListing.class, list.getClass());
        // A known code appearing shows that the backend's list has loaded.
        waitFor(() -> texts(list).contains("WELCOME10"));
        return list;
    }

    /**
     * Climbs from the view holding the text up to its RecyclerView row and clicks that row.
     */
    private static void tapRow(Activity activity, String text) {
        View row = withText(activity, text);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        row.performClick();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The cast fails unless the latest dialog is an appcompat AlertDialog; the positive button
     * confirms it.
     */
    private static void confirmLatestDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The discount screen (flat, lifetime) and then the name-and-code screen. */
    private Activity nameAndCodeScreen(Activity list, String amount) throws Exception {
        // Clicking the list's loader view opens the discount-type screen, as the class check below
        // asserts.
        list.findViewById(R.id.loader).performClick();
        Activity discount = next(list);
        assertEquals(CouponCreateDiscountType.class, discount.getClass());
        type(discount, R.id.discount_amount, amount);
        // Lifetime validity is picked before Next, with the typed flat amount.
        discount.findViewById(R.id.lifetime_layout).performClick();
        discount.findViewById(R.id.btn_next).performClick();
        Activity create = next(discount);
        assertEquals(CreateCoupon.class, create.getClass());
        return create;
    }

    @Test
    public void theTutorSeesTheBackendsCouponsAndSearchesThem() throws Exception {
        Activity list = couponList();
        // Besides the loaded code, the list shows a second coupon, the total count, and a
        // percentage discount with its status.
        assertTrue(texts(list).containsAll(java.util.Arrays.asList("RAVI200", "3 coupon codes", "10% OFF", "Active")));
        ((SearchView) list.findViewById(R.id.search_view)).setQuery("summer", false);
        waitFor(() -> !texts(list).contains("WELCOME10"));
        assertTrue(texts(list).containsAll(java.util.Arrays.asList("SUMMER25", "Summer sale", "Inactive")));
        assertFalse(texts(list).contains("RAVI200"));
    }

    @Test
    public void aNewFlatCouponForAllCoursesShowsInTheList() throws Exception {
        Activity list = couponList();
        Activity create = nameAndCodeScreen(list, "150");
        type(create, R.id.offer_name, "Diwali offer");
        type(create, R.id.coupon_code, "DIWALI50");
        // The code's availability is confirmed after typing, not at once, so submit waits for the
        // icon.
        waitFor(() -> create.findViewById(R.id.code_available_icon).getVisibility() == View.VISIBLE);
        create.findViewById(R.id.submit_button).performClick();
        Activity courses = next(create);
        assertEquals(CouponCourseDetails.class, courses.getClass());
        courses.findViewById(R.id.btn_next).performClick();
        // The details screen starts only after the save finishes, so this waits for that start to
        // be recorded.
        waitFor(() -> shadowOf(courses).peekNextStartedActivity() != null);
        Activity details = next(courses);
        assertEquals(CouponDetails.class, details.getClass());
        // The details header joins the code and the offer name with a middle dot.
        waitFor(() -> texts(details).contains("DIWALI50 · Diwali offer"));

        // A new listing, opened through the deep-link action limited to this app's package, loads
        // again from the backend; its count of four is the three seeded coupons plus the new one.
        Activity again = open(new Intent("co.valmera.app.deeplink.SCREEN_COUPONS").setPackage(list.getPackageName()));
        waitFor(() -> texts(again).contains("DIWALI50"));
        assertTrue(texts(again).containsAll(java.util.Arrays.asList("Diwali offer", "₹150 OFF", "4 coupon codes")));
    }

    @Test
    public void aCodeShorterThanFiveCharactersIsRefusedAndNothingIsSaved() throws Exception {
        Activity list = couponList();
        Activity create = nameAndCodeScreen(list, "100");
        type(create, R.id.offer_name, "Short code");
        type(create, R.id.coupon_code, "DIW");
        TextView error = create.findViewById(R.id.coupon_code_error);
        // The length error shows right after typing, with no wait, so this check runs on each
        // change of the text.
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("Coupon code should be at least 5 characters", error.getText().toString());
        create.findViewById(R.id.submit_button).performClick();
        // Submit opens no next screen while the code is too short; only the toast shows.
        assertNull(shadowOf(create).getNextStartedActivity());
        assertEquals("Please fill all the required fields", ShadowToast.getTextOfLatestToast());

        Activity again = open(new Intent("co.valmera.app.deeplink.SCREEN_COUPONS").setPackage(list.getPackageName()));
        // The reloaded list still counts three coupons, so nothing was saved.
        waitFor(() -> texts(again).contains("3 coupon codes"));
    }

    @Test
    public void aPrivateCouponLimitedToChosenCoursesAndStudentsShowsThemInItsDetails() throws Exception {
        Activity list = couponList();
        Activity create = nameAndCodeScreen(list, "300");
        type(create, R.id.offer_name, "Algebra scholarship");
        type(create, R.id.coupon_code, "ALGEBRA300");
        // Private plus specific courses adds a student-selection step after the course screen.
        create.findViewById(R.id.private_coupon).performClick();
        create.findViewById(R.id.specific_courses).performClick();
        waitFor(() -> create.findViewById(R.id.code_available_icon).getVisibility() == View.VISIBLE);
        create.findViewById(R.id.submit_button).performClick();
        Activity courses = next(create);
        waitFor(() -> texts(courses).contains("Algebra for Class 10"));
        ((CheckBox) ((ViewGroup) withText(courses, "Algebra for Class 10").getParent().getParent()).findViewById(R.id.cb_course)).setChecked(true);
        courses.findViewById(R.id.btn_next).performClick();
        Activity students = next(courses);
        assertEquals(CouponStudentSelection.class, students.getClass());
        waitFor(() -> texts(students).contains("Ravi Kumar"));
        ((CheckBox) ((ViewGroup) withText(students, "Ravi Kumar").getParent().getParent()).findViewById(R.id.cb_student)).setChecked(true);
        students.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> shadowOf(students).peekNextStartedActivity() != null);
        Activity details = next(students);
        // The details show the one chosen course, written as "1 courses", once the save completes.
        waitFor(() -> texts(details).contains("1 courses"));
        assertTrue(texts(details).contains("Private"));

        // The assigned courses list only the chosen course, and the student count opens only the
        // chosen student.
        details.findViewById(R.id.ll_assignedcourses).performClick();
        Activity chosenCourses = next(details);
        assertEquals(CouponSelectedCourses.class, chosenCourses.getClass());
        waitFor(() -> texts(chosenCourses).contains("Algebra for Class 10"));
        assertFalse(texts(chosenCourses).contains("Physics Crash Course"));

        details.findViewById(R.id.tv_total_students).performClick();
        Activity chosenStudents = next(details);
        assertEquals(CouponStudentDetails.class, chosenStudents.getClass());
        waitFor(() -> texts(chosenStudents).contains("Ravi Kumar"));
    }

    @Test
    public void aCouponIsMadeInactiveInItsDetailsThenDeletedAndTheListFollows() throws Exception {
        Activity list = couponList();
        tapRow(list, "WELCOME10");
        Activity details = next(list);
        waitFor(() -> texts(details).contains("Active"));
        details.findViewById(R.id.ll_make_inactive).performClick();
        // The confirmation dialog must be answered before the status changes to Inactive.
        confirmLatestDialog();
        waitFor(() -> texts(details).contains("Inactive"));

        details.findViewById(R.id.delete_layout).performClick();
        confirmLatestDialog();
        // Deletion is confirmed by its toast; the reloaded list then counts two and no longer
        // shows the code.
        waitFor(() -> "Coupon code deleted".equals(ShadowToast.getTextOfLatestToast()));
        Activity again = open(new Intent("co.valmera.app.deeplink.SCREEN_COUPONS").setPackage(list.getPackageName()));
        waitFor(() -> texts(again).contains("2 coupon codes"));
        assertFalse(texts(again).contains("WELCOME10"));
    }

    @Test
    public void aCouponsHistoryShowsItsUsesAndTheHelpPageOpens() throws Exception {
        Activity list = couponList();
        tapRow(list, "WELCOME10");
        Activity details = next(list);
        details.findViewById(R.id.tv_view_history).performClick();
        Activity history = next(details);
        assertEquals(CouponHistory.class, history.getClass());
        waitFor(() -> texts(history).contains("Used by Ravi Kumar"));
        assertTrue(texts(history).containsAll(java.util.Arrays.asList("Used 1 time by 1 student", "Created")));

        // The help item is in the listing's menu, which is still open beneath the details and
        // history screens.
        shadowOf(list).clickMenuItem(R.id.option_1);
        Activity help = next(list);
        assertEquals(CouponHelp.class, help.getClass());
        // The first answer is shown after its expand button is clicked.
        help.findViewById(R.id.expand_button_1).performClick();
        assertTrue(texts(help).contains("A coupon code gives your students a discount on your courses."));
    }

    /** The rules the jobs rest on: an active coupon is not deleted; a taken code is refused. */
    @Test
    public void anActiveCouponCannotBeDeletedAndATakenCodeIsRefused() throws Exception {
        Activity list = couponList();
        tapRow(list, "RAVI200");
        Activity details = next(list);
        waitFor(() -> texts(details).contains("Active"));
        details.findViewById(R.id.delete_layout).performClick();
        // For an active coupon, delete shows a dialog that is not an AlertDialog, so it offers no
        // confirm button to press here.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(dialog instanceof AlertDialog);

        Activity again = open(new Intent("co.valmera.app.deeplink.SCREEN_COUPONS").setPackage(list.getPackageName()));
        // The coupon is still listed after the refused delete.
        waitFor(() -> texts(again).contains("RAVI200"));
        Activity create = nameAndCodeScreen(again, "100");
        type(create, R.id.offer_name, "Another offer");
        type(create, R.id.coupon_code, "RAVI200");
        TextView error = create.findViewById(R.id.coupon_code_error);
        // getText returns a CharSequence, so contentEquals compares it; the taken-code message
        // arrives after the availability check.
        waitFor(() -> "This coupon code is already taken".contentEquals(error.getText()));
        assertFalse(create.findViewById(R.id.submit_button).isEnabled());
        // An edit of another field leaves it refused.
        type(create, R.id.offer_name, "Another offer, renamed");
        // Editing the offer name leaves submit disabled while the code stays taken.
        assertFalse(create.findViewById(R.id.submit_button).isEnabled());
    }
}

/*
 * Robolectric tests that sign a tutor in against the test backend and reach the course edit screen
 * through the toolbar's course details, a batch, and the first entry of the course page's options
 * dialog. editScreen returns the course page as well as the edit screen, because the first test
 * later hands the page the edit's result and expects the page to open again. The first test saves
 * valid edits and reads them back from the backend's course 101. The second test checks that
 * refused input shows its message, does not finish the screen and leaves course 101's stored
 * values unchanged.
 */
package co.valmera.app.ui.common.videostore;

import static co.valmera.app.Screens.next;
import static co.valmera.app.Screens.open;
import static co.valmera.app.Screens.signIn;
import static co.valmera.app.Screens.started;
import static co.valmera.app.Screens.tapToolbarItem;
import static co.valmera.app.Screens.texts;
import static co.valmera.app.Screens.waitFor;
import static co.valmera.app.Screens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import co.valmera.app.BackendTest;
import co.valmera.app.R;
import co.valmera.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity;
import co.valmera.app.ui.common.videostore.editCourse.EditCourseActivity;

/** The tutor edits a course from its page's edit option: name, price, discount and validity. */
@RunWith(RobolectricTestRunner.class)
public class EditCourseTest extends BackendTest {

    /** From the tutor's home, the course's page and its edit option; the page's intent is returned with the edit screen. */
    private static Activity[] editScreen(Activity home) throws Exception {
        // The toolbar item is found by its screen name, and next(home) then takes the activity
        // that tap started.
        tapToolbarItem(home, "SCREEN_COURSE_DETAILS");
        Activity course = next(home);
        // The batch list loads from the backend, so the test polls until the batch's name is shown
        // before it taps it.
        waitFor(() -> texts(course).contains("Algebra morning batch"));
        withText(course, "Algebra morning batch").performClick();
        Activity page = next(course);
        waitFor(() -> texts(page).contains("Algebra for Class 10"));
        page.findViewById(R.id.more_options).performClick();
        // The first option of the dialog is followed by a check of the started intent's target
        // class, so a reordered menu fails here rather than later.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_option_1).performClick();
        Intent editIntent = started(page);
        assertEquals(EditCourseActivity.class.getName(), editIntent.getComponent().getClassName());
        Activity edit = open(editIntent);
        // A price of 1500 in the field shows that the course has filled the form, so later reads
        // and typing do not race the load.
        waitFor(() -> "1500".equals(text(edit, R.id.et_price)));
        // The course page comes first and the edit screen second, and both tests index the array
        // in that order.
        return new Activity[]{page, edit};
    }

    /**
     * The id must name an EditText, or the cast throws ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /**
     * setText runs the field's text watchers as typing would, and the second test relies on this
     * for its live checks.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void theTutorChangesACoursesNamePriceDiscountAndValidityAndItsPageShowsThem() throws Exception {
        // This number signs in the tutor whose course is 101 in the backend's data.
        Activity[] screens = editScreen(signIn(backend, "9000000001"));
        Activity page = screens[0], edit = screens[1];
        // The form starts from the stored course: a discount of 300 and a validity of 6 shown with
        // the price of 1500.
        assertEquals("Algebra for Class 10", text(edit, R.id.et_course_name));
        assertEquals("300", text(edit, R.id.et_course_price_diff));
        assertEquals("6", text(edit, R.id.et_validity));

        type(edit, R.id.et_course_name, "Algebra for Class 10 and 11");
        type(edit, R.id.et_price, "1800");
        type(edit, R.id.et_course_price_diff, "400");
        type(edit, R.id.et_validity, "12");
        // The course's category is changed from the categories sheet.
        withText(edit, "Mathematics").performClick();
        // idle runs the main looper so the categories sheet is showing before getLatestDialog
        // reads it.
        co.valmera.app.Screens.idle();
        androidx.recyclerview.widget.RecyclerView sheet = ShadowDialog.getLatestDialog().findViewById(R.id.rv_categories);
        // Only rows the RecyclerView has laid out are children, so Science must be on screen to be
        // clicked.
        for (int i = 0; i < sheet.getChildCount(); i++) {
            if ("Science".contentEquals(((android.widget.TextView) sheet.getChildAt(i)).getText())) sheet.getChildAt(i).performClick();
        }
        co.valmera.app.Screens.idle();
        edit.findViewById(R.id.btn_save).performClick();
        // Saving goes through the backend, so the test waits for the screen to finish before it
        // reads the result code.
        waitFor(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        JsonObject course = backend.courseOf(101);
        assertEquals("Algebra for Class 10 and 11", course.get("name").getAsString());
        assertEquals(1800, course.get("price").getAsInt());
        assertEquals(400, course.get("discount").getAsInt());
        // A validity of 12 is stored as expiryDateValue 12, and expiryDateType is checked to be 2.
        assertEquals(12, course.get("expiryDateValue").getAsInt());
        assertEquals(2, course.get("expiryDateType").getAsInt());
        // Choosing Science leaves categoryId 2 in the backend.
        assertEquals(2, course.get("categoryId").getAsInt());

        // The page hears the edit and opens the course again.
        shadowOf(page).receiveResult(new Intent(page, EditCourseActivity.class), Activity.RESULT_OK, new Intent());
        // After the result the page starts a fresh OnlineBatchDetailActivity, which must show the
        // new name.
        Activity reloaded = next(page);
        assertEquals(OnlineBatchDetailActivity.class, reloaded.getClass());
        waitFor(() -> texts(reloaded).contains("Algebra for Class 10 and 11"));
    }

    @Test
    public void aDiscountAboveThePriceOrAShortNameIsRefusedWithItsMessage() throws Exception {
        // Only the edit screen is needed here, the second element.
        Activity edit = editScreen(signIn(backend, "9000000001"))[1];
        // A discount of 500 is typed first, so the price edit below is what triggers the check:
        // 500 against a price of 400.
        type(edit, R.id.et_course_price_diff, "500");
        // Editing the price refreshes the price shown: the discount is marked and the price is refused.
        type(edit, R.id.et_price, "400");
        assertEquals(edit.getString(R.string.discount_must_less_than_original_price),
                String.valueOf(((EditText) edit.findViewById(R.id.et_course_price_diff)).getError()));
        edit.findViewById(R.id.btn_save).performClick();
        // Save with the marked discount shows the price message and saves nothing.
        waitFor(() -> texts(edit).contains("Please input a correct price"));

        // A discount of 100 is valid against 400, so the three-letter name is the only fault left.
        type(edit, R.id.et_course_price_diff, "100");
        type(edit, R.id.et_course_name, "Alg");
        edit.findViewById(R.id.btn_save).performClick();
        waitFor(() -> texts(edit).contains("Name can't be less than 4 characters"));
        // The screen stays open after a refused save.
        assertFalse(edit.isFinishing());
        // The backend still holds course 101's starting values of 1500 and 300, so neither refused
        // save reached it.
        assertEquals("Algebra for Class 10", backend.courseOf(101).get("name").getAsString());
        assertEquals(1500, backend.courseOf(101).get("price").getAsInt());
        assertEquals(300, backend.courseOf(101).get("discount").getAsInt());
        // An edit of the discount alone refreshes the price too: a discount up to the price is marked.
        type(edit, R.id.et_course_price_diff, "50");
        // A discount of 50 under the price of 400 gives a final price, so the result text is not
        // empty.
        assertTrue(((TextView) edit.findViewById(R.id.tv_final_price_result)).getText().length() > 0);
        // A discount of 400 equal to the price of 400 is marked too, so equality counts as
        // refused.
        type(edit, R.id.et_course_price_diff, "400");
        assertEquals(edit.getString(R.string.discount_must_less_than_original_price),
                String.valueOf(((EditText) edit.findViewById(R.id.et_course_price_diff)).getError()));
    }
}

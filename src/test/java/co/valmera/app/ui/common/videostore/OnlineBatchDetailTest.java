/*
 * Robolectric tests of the course page, OnlineBatchDetailActivity, reached in four ways: through
 * the toolbar and course details, through a course deeplink, from a new coupon's course list, and
 * opened directly by intent. courseLink builds a SCREEN_COURSE_DETAILS deeplink for a course id
 * and opens the screen it leads to. batchPage then taps a batch on that screen and checks that the
 * course page opened. Number 9000000001 signs in the tutor who owns the courses, and 9000000002
 * signs in a student who bought course 102. Every expected text comes from the test backend's
 * data, so a change there changes what these tests wait for.
 */
package co.valmera.app.ui.common.videostore;

import static co.valmera.app.Screens.idle;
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
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import co.valmera.app.BackendTest;
import co.valmera.app.R;
import co.valmera.app.data.model.common.deeplink.DeeplinkModel;
import co.valmera.app.ui.common.recommendcourse.RecommendBundleCourseActivity;
import co.valmera.app.ui.common.videostore.batchdetail.ContentActivity;
import co.valmera.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity;
import co.valmera.app.ui.tutor.batchdetails.announcements.sendservice.SendNewNoticeService;
import co.valmera.app.ui.tutor.batchdetails.announcements.view.AnnouncementPreviewActivity;
import co.valmera.app.ui.tutor.composemessage.CreateMessageActivity;
import co.valmera.app.ui.tutor.couponManagement.couponCourseDetails.CouponCourseDetails;
import utilities.DeeplinkNavigator;

/** A course's page (online batch detail): its content, students and announcements, its recommended bundle, from a coupon's courses. */
@RunWith(RobolectricTestRunner.class)
public class OnlineBatchDetailTest extends BackendTest {

    /**
     * paramOne carries the course id as a string, and DeeplinkNavigator turns the model into the
     * intent that open starts.
     */
    private static Activity courseLink(Activity from, String courseId) throws Exception {
        DeeplinkModel model = new DeeplinkModel();
        model.setScreen("SCREEN_COURSE_DETAILS");
        model.setParamOne(courseId);
        return open(DeeplinkNavigator.buildIntent(from, model));
    }

    /** Taps a course detail's batch: the course's page opens. */
    private static Activity batchPage(Activity course, String batch) throws Exception {
        // Batches load from the backend, so the name is waited for before it is tapped.
        waitFor(() -> texts(course).contains(batch));
        withText(course, batch).performClick();
        Activity page = next(course);
        // The class check fails fast if the tap started some other screen.
        assertEquals(OnlineBatchDetailActivity.class, page.getClass());
        return page;
    }

    /**
     * The loop climbs from the matched text to the RecyclerView's direct child, so the click goes
     * to the whole row. The text must sit inside a RecyclerView, or the climb reaches a parent
     * that is not a View and the cast fails.
     */
    private static void tapRow(Activity activity, String text) {
        View row = withText(activity, text);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        row.performClick();
    }

    @Test
    public void tutorOpensACoursesPageFromItsDetailWithItsContentAndAFolder() throws Exception {
        Activity home = signIn(backend, "9000000001");
        tapToolbarItem(home, "SCREEN_COURSE_DETAILS");
        Activity page = batchPage(next(home), "Algebra morning batch");
        // Content is a tab title, so it shows that the page's tabs are set up before the second
        // page is selected.
        waitFor(() -> texts(page).contains("Content"));
        ((ViewPager) page.findViewById(R.id.view_pager)).setCurrentItem(1);
        // idle lets the selected page's fragment start its loading before the wait below.
        idle();
        // The overview and the content come by separate calls: both are waited for.
        waitFor(() -> texts(page).containsAll(java.util.Arrays.asList("Linear equations",
                "Overview", "Algebra for Class 10", "Welcome to the course", "Syllabus", "Diagnostic test", "Folder", "Video", "Test")));
        // The course's tutor has it: no Buy now, and the owner's options.
        assertFalse(page.findViewById(R.id.btn_overview_buy).isShown());
        // The more options button is shown only for the owner, and the edit test opens it.
        assertTrue(page.findViewById(R.id.more_options).isShown());

        // Only laid-out rows are children, so the folder must be on screen, and the row is picked
        // by its tv_content_name text.
        RecyclerView contents = page.findViewById(R.id.rv_course_contents);
        for (int i = 0; i < contents.getChildCount(); i++) {
            View row = contents.getChildAt(i);
            if ("Linear equations".contentEquals(((android.widget.TextView) row.findViewById(R.id.tv_content_name)).getText())) row.performClick();
        }
        // A folder opens as a ContentActivity that lists the folder's own items.
        Activity folder = next(page);
        assertEquals(ContentActivity.class, folder.getClass());
        waitFor(() -> texts(folder).contains("Solving for x"));
        assertTrue(texts(folder).containsAll(java.util.Arrays.asList("Practice sheet 1", "Linear equations test")));
        // Syllabus is a top-level item of the course and must not appear inside the folder.
        assertFalse(texts(folder).contains("Syllabus"));
    }

    @Test
    public void tutorsCoursePageListsTheCoursesStudentsAndOpensItsAnnouncement() throws Exception {
        // The deeplink for course 102 leads to its detail, and the Physics crash batch leads to
        // its page.
        Activity page = batchPage(courseLink(signIn(backend, "9000000001"), "102"), "Physics crash batch");
        // showPage moves to the tab with that title.
        co.valmera.app.Screens.showPage(page, "Students");
        waitFor(() -> texts(page).contains("Ravi Kumar"));
        // The Students tab lists only this course's students, and Kiran Das must not appear among
        // them.
        assertFalse(texts(page).contains("Kiran Das"));

        co.valmera.app.Screens.showPage(page, "Announcements");
        waitFor(() -> texts(page).contains("Revision class for optics on Saturday"));
        // An announcement that belongs to another course must not be listed here.
        assertFalse(texts(page).contains("Bring your geometry box on Monday"));
        co.valmera.app.Screens.tap(page, "Revision class for optics on Saturday");
        Intent preview = started(page);
        assertEquals(AnnouncementPreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The preview receives the course id 102 and the online-course flag as extras.
        assertEquals(102, preview.getIntExtra("PARAM_COURSE_ID", 0));
        assertTrue(preview.getBooleanExtra("PARAM_IS_ONLINE_COURSE", false));
        Activity opened = open(preview);
        waitFor(() -> texts(opened).contains("Revision class for optics on Saturday"));
    }

    @Test
    public void theCoursesTutorWritesAnAnnouncementFromItsTabAndAnEmptyOneIsRefused() throws Exception {
        Activity page = batchPage(courseLink(signIn(backend, "9000000001"), "102"), "Physics crash batch");
        co.valmera.app.Screens.showPage(page, "Announcements");
        waitFor(() -> texts(page).contains("Revision class for optics on Saturday"));
        page.findViewById(R.id.btn_add_announcement).performClick();
        Activity compose = next(page);
        assertEquals(CreateMessageActivity.class, compose.getClass());
        shadowOf(compose).clickMenuItem(R.id.option_1);
        // The first tap with an empty message is refused with its message, and the compose screen
        // stays open.
        waitFor(() -> texts(compose).contains("Enter a message"));
        assertFalse(compose.isFinishing());
        ((EditText) compose.findViewById(R.id.et_message)).setText("Mock test on Sunday");
        shadowOf(compose).clickMenuItem(R.id.option_1);
        // With text entered, the same menu item finishes the compose screen and starts the sending
        // service.
        assertTrue(compose.isFinishing());
        // Robolectric records started services without running them, so the test takes the intent
        // and drives SendNewNoticeService itself with flags 0 and startId 1.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(SendNewNoticeService.class, service).create().startCommand(0, 1);
        // The page shows the new announcement only after the service has sent it.
        waitFor(() -> texts(page).contains("Mock test on Sunday"));
    }

    @Test
    public void aStudentsBoughtCourseShowsItsPurchaseDate() throws Exception {
        // The student's course detail for 102 shows a receipt and the purchase date from the
        // backend's data.
        Activity course = courseLink(signIn(backend, "9000000002"), "102");
        waitFor(() -> texts(course).contains("Download receipt"));
        assertTrue(texts(course).contains("05 Jan 2026"));
    }

    @Test
    public void aStudentPayingTheNextInstalmentIsOfferedTheRecommendedBundle() throws Exception {
        Activity home = signIn(backend, "9000000002");
        Activity page = batchPage(courseLink(home, "102"), "Physics crash batch");
        // The instalment button's label carries the amount due, and waiting for it shows that the
        // purchase has loaded.
        waitFor(() -> texts(page).contains("Pay next instalment of ₹1,250"));
        page.findViewById(R.id.btn_overview_installment).performClick();
        // The tap may start the bundle screen only after a backend call, so the test polls for a
        // started activity.
        waitFor(() -> org.robolectric.Shadows.shadowOf(page).peekNextStartedActivity() != null);
        Intent bundleIntent = started(page);
        assertEquals(RecommendBundleCourseActivity.class.getName(), bundleIntent.getComponent().getClassName());
        // The bundle screen receives course 102 under COURSE_ID.
        assertEquals(102, bundleIntent.getIntExtra("COURSE_ID", 0));
        Activity bundle = open(bundleIntent);
        waitFor(() -> texts(bundle).contains("English Grammar Basics"));
        assertTrue(texts(bundle).containsAll(java.util.Arrays.asList(
                "Physics Crash Course", "Algebra for Class 10", "₹1,200", "₹800", "Pay ₹2250")));
        // The selected course's price and total, in rupees.
        assertEquals("₹2,500", ((android.widget.TextView) bundle.findViewById(R.id.tv_item_count)).getText().toString());
        // The two views hold the same total in different forms: tv_item_count formatted in rupees
        // and price_right as a plain number.
        assertEquals("2500", ((android.widget.TextView) bundle.findViewById(R.id.price_right)).getText().toString());
    }

    @Test
    public void aCouponsCourseOpensTheCoursesPage() throws Exception {
        Activity home = signIn(backend, "9000000001");
        tapToolbarItem(home, "SCREEN_COUPONS");
        Activity list = next(home);
        waitFor(() -> texts(list).contains("WELCOME10"));
        // The view with id loader on the coupon list starts the discount step of a new coupon.
        list.findViewById(R.id.loader).performClick();
        Activity discount = next(list);
        ((EditText) discount.findViewById(R.id.discount_amount)).setText("100");
        // A lifetime coupon needs no end date, so Next can move on with only the discount amount
        // filled in.
        discount.findViewById(R.id.lifetime_layout).performClick();
        discount.findViewById(R.id.btn_next).performClick();
        Activity create = next(discount);
        ((EditText) create.findViewById(R.id.offer_name)).setText("Physics offer");
        ((EditText) create.findViewById(R.id.coupon_code)).setText("PHYSICS100");
        create.findViewById(R.id.specific_courses).performClick();
        // The availability icon appears once the code has been checked, and submitting before that
        // check would race it.
        waitFor(() -> create.findViewById(R.id.code_available_icon).getVisibility() == View.VISIBLE);
        create.findViewById(R.id.submit_button).performClick();
        Activity courses = next(create);
        // Submitting a coupon for specific courses opens the coupon's course list.
        assertEquals(CouponCourseDetails.class, courses.getClass());
        waitFor(() -> texts(courses).contains("Physics Crash Course"));

        tapRow(courses, "Physics Crash Course");
        Intent pageIntent = started(courses);
        assertEquals(OnlineBatchDetailActivity.class.getName(), pageIntent.getComponent().getClassName());
        // Tapping a course's row starts the course page with that course's id, 102, in
        // PARAM_COURSE_ID.
        assertEquals(102, pageIntent.getIntExtra("PARAM_COURSE_ID", 0));
        Activity page = open(pageIntent);
        // The course description comes from the backend, so waiting for it shows that the page has
        // loaded course 102.
        waitFor(() -> texts(page).contains("Mechanics and optics revised in four weeks."));
        assertTrue(texts(page).contains("Physics Crash Course"));
    }

    @Test
    public void aCourseTheBackendDoesNotHaveShowsItsErrorAndAPageWithoutACourseCloses() throws Exception {
        Activity home = signIn(backend, "9000000002");
        // Course 999 is not in the backend's data, so the page shows the unavailable message and
        // no Content tab.
        Activity missing = open(new Intent(home, OnlineBatchDetailActivity.class).putExtra("PARAM_COURSE_ID", 999));
        waitFor(() -> texts(missing).contains("This course is not available"));
        assertFalse(texts(missing).contains("Content"));

        Activity none = open(new Intent(home, OnlineBatchDetailActivity.class));
        // With no PARAM_COURSE_ID extra the page finishes at once.
        assertTrue(none.isFinishing());
    }
}

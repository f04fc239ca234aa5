/*
 * Covers course screens reached three ways: a tutor's toolbar item, links opened the way the app
 * opens them, and actions sent straight into a course page's JS bridge. Each screen is checked by
 * its class, by texts waited for until the backend's data arrives, and by the intents or results
 * it produces. Where one screen starts another for a result, the test opens that intent itself. It
 * then feeds the child's result back to the parent through the parent's shadow, because
 * Robolectric does not deliver it on its own.
 */
package co.valmera.app.ui.common.videostore;

import static co.valmera.app.Screens.tapToolbarItem;
import static co.valmera.app.Screens.next;
import static co.valmera.app.Screens.open;
import static co.valmera.app.Screens.signIn;
import static co.valmera.app.Screens.started;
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
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import co.valmera.app.BackendTest;
import co.valmera.app.R;
import co.valmera.app.data.model.common.deeplink.DeeplinkModel;
import co.valmera.app.ui.common.aboutus.CommonWebViewActivity;
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity;
import co.valmera.app.ui.common.videostore.batchdetail.ContentActivity;
import co.valmera.app.ui.common.videostore.coursedetail.CourseDetailActivity;
import co.valmera.app.ui.common.videostore.webview.WebViewJSBridge;
import utilities.DeeplinkNavigator;

/** Courses: a course's detail (from the tutor home's course item, or a course link), its content, buying it, its web pages. */
@RunWith(RobolectricTestRunner.class)
public class CoursesTest extends BackendTest {

    /**
     * Builds a link with only the screen name and the first parameter set; the second parameter
     * stays unset.
     */
    private static DeeplinkModel link(String screen, String paramOne) {
        DeeplinkModel model = new DeeplinkModel();
        model.setScreen(screen);
        model.setParamOne(paramOne);
        return model;
    }

    /** The screen that a link opens from this screen, as the app's links open screens. */
    private static Activity follow(Activity from, DeeplinkModel model) throws Exception {
        return open(DeeplinkNavigator.buildIntent(from, model));
    }

    /** The JS bridge of a course page's web view. */
    private static WebViewJSBridge bridgeOf(Activity page) {
        // The cast fails if the page registered some other type under BRIDGE_NAME.
        return (WebViewJSBridge) shadowOf((WebView) page.findViewById(R.id.web_view))
                .getJavascriptInterface(CommonWebViewActivity.BRIDGE_NAME);
    }

    @Test
    public void tutorOpensACourseDetail() throws Exception {
        Activity home = signIn(backend, "9000000001");
        tapToolbarItem(home, "SCREEN_COURSE_DETAILS");
        Activity course = next(home);
        assertEquals(CourseDetailActivity.class, course.getClass());
        // The batch title is waited for because it arrives with the course data; the other texts
        // are then checked at once.
        waitFor(() -> texts(course).contains("Algebra morning batch"));
        assertTrue(texts(course).contains("Algebra for Class 10"));
        assertTrue(texts(course).contains("6 Months"));
        assertTrue(texts(course).contains("Batches (2)"));
        // The price rows show the list price, the discount as a negative amount, and the final
        // price: 1,500 minus 300 is 1,200.
        assertTrue(texts(course).contains("₹1,500"));
        assertTrue(texts(course).contains("-₹300"));
        assertTrue(texts(course).contains("₹1,200"));
        // The course's tutor has it: no Buy now.
        assertFalse(course.findViewById(R.id.btn_buy_now).isShown());
    }

    @Test
    public void studentOpensABatchsContentAndAFolder() throws Exception {
        Activity home = signIn(backend, "9000000002");
        // A student reaches the same course through a link that carries the course id as its first
        // parameter.
        Activity course = follow(home, link("SCREEN_COURSE_DETAILS", "101"));
        waitFor(() -> texts(course).contains("Algebra morning batch"));
        withText(course, "Algebra morning batch").performClick();
        Activity content = next(course);
        assertEquals(ContentActivity.class, content.getClass());
        waitFor(() -> texts(content).contains("Linear equations"));
        assertTrue(texts(content).contains("Welcome to the course"));
        assertTrue(texts(content).contains("Syllabus"));
        assertTrue(texts(content).contains("Diagnostic test"));
        assertTrue(texts(content).contains("Folder"));
        ((View) withText(content, "Linear equations").getParent()).performClick();
        Activity folder = next(content);
        waitFor(() -> texts(folder).contains("Solving for x"));
        assertTrue(texts(folder).contains("Practice sheet 1"));
        assertTrue(texts(folder).contains("Linear equations test"));
        // The folder screen lists only the folder's own items, so an item shown at batch level is
        // absent.
        assertFalse(texts(folder).contains("Syllabus"));
    }

    @Test
    public void studentsPaymentEndsUnpaidAndTheCourseStaysUnbought() throws Exception {
        Activity home = signIn(backend, "9000000002");
        Activity course = follow(home, link("SCREEN_COURSE_DETAILS", "101"));
        // The buy button shows the price with two decimals, while the detail rows show none.
        waitFor(() -> texts(course).contains("Buy now for ₹1,200.00"));
        course.findViewById(R.id.btn_buy_now).performClick();
        Intent payIntent = started(course);
        assertEquals(CommonOnlinePayActivity.class.getName(), payIntent.getComponent().getClassName());
        // The amount is sent in the currency's smallest unit: 1,200.00 times 100 is 120000.
        assertEquals(120000L, payIntent.getLongExtra("PARAM_AMOUNT", 0));
        // The test opens the pay intent itself; in this environment the payment fails straight
        // away and a toast reports it.
        Activity pay = open(payIntent);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error in payment"));
        pay.finish();
        waitFor(pay::isFinishing);
        // The pay screen's code and data are delivered to the course screen's result handling
        // through its shadow.
        shadowOf(course).receiveResult(payIntent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        // The failed payment ends with RESULT_CANCELED, and the course screen stays open.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
        assertFalse(course.isFinishing());

        // A fresh detail screen still offers the purchase and shows no receipt, so nothing was
        // recorded as bought.
        Activity again = follow(home, link("SCREEN_COURSE_DETAILS", "101"));
        waitFor(() -> texts(again).contains("Buy now for ₹1,200.00"));
        assertFalse(again.findViewById(R.id.layout_receipt).isShown());
    }

    @Test
    public void anotherSitesPageIsNotLoadedWithTheBridgeNorFollowedFromACoursePage() throws Exception {
        Activity home = signIn(backend, "9000000001");
        Activity other = follow(home, link("UTIL_WEBVIEW", "https://example.org/offer"));
        // A page outside the app's own site is never loaded into the web view that carries the
        // bridge, and the screen closes itself.
        assertEquals(null, shadowOf((WebView) other.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertTrue(other.isFinishing());

        Activity page = follow(home, link("UTIL_WEBVIEW", "https://valmera.test/courses/101/page"));
        WebView webView = page.findViewById(R.id.web_view);
        // The web view client is asked directly about a navigation to the outside page. The last
        // loaded URL stays the course page, so the navigation was not followed in this view.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.org/offer");
        assertEquals("https://valmera.test/courses/101/page", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aCoursePagesBridgeOpensItsLinkAndRunsItsActions() throws Exception {
        Activity home = signIn(backend, "9000000001");
        Activity page = follow(home, link("UTIL_WEBVIEW", "https://valmera.test/courses/101/page"));
        assertEquals(CommonWebViewActivity.class, page.getClass());
        WebView webView = page.findViewById(R.id.web_view);
        assertEquals("https://valmera.test/courses/101/page", shadowOf(webView).getLastLoadedUrl());
        WebViewJSBridge bridge = bridgeOf(page);

        // A deeplink JSON sent from the page opens the screen it names, here the detail of a
        // second course.
        bridge.onDeeplinkExecuted("{\"screen\": \"SCREEN_COURSE_DETAILS\", \"paramOne\": \"102\"}");
        Activity course = next(page);
        assertEquals(CourseDetailActivity.class, course.getClass());
        waitFor(() -> texts(course).contains("Physics crash batch"));
        assertTrue(texts(course).contains("Lifetime"));

        // The buy action carries no data and closes the page with RESULT_OK.
        bridge.performAction("BUY_NOW_CLICKED", null);
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }

    @Test
    public void aCoursePagesGoLiveOpensTheLiveCoursesAndItsZipIsDownloaded() throws Exception {
        Activity home = signIn(backend, "9000000001");
        Activity page = follow(home, link("UTIL_WEBVIEW", "https://valmera.test/courses/101/page"));
        // The media read permissions are granted before the download action below runs.
        shadowOf(page.getApplication()).grantPermissions("android.permission.READ_MEDIA_IMAGES",
                "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_AUDIO");
        WebViewJSBridge bridge = bridgeOf(page);
        bridge.performAction("ACTION_DOWNLOAD_FILE", "{\"id\": 7014, \"courseId\": 101, \"courseName\": \"Algebra for Class 10\","
                + " \"contentType\": 3, \"name\": \"Worked examples\", \"format\": \"zip\","
                + " \"url\": \"http://127.0.0.1:18080/v2/courses/media/examples.zip\"}");
        // The file goes under files/offline and is named from the course id and the content id
        // joined by an underscore, with the format as its extension: 101 and 7014 give
        // 101_7014.zip.
        java.io.File zip = new java.io.File(new java.io.File(page.getFilesDir(), "offline"), "101_7014.zip");
        // The check polls until the file is non-empty, since File.length returns 0 while the file
        // does not exist.
        waitFor(() -> zip.length() > 0);
        // Opening the file as a ZipFile checks that its bytes form a real archive holding the
        // expected entry; try-with-resources then closes it.
        try (java.util.zip.ZipFile file = new java.util.zip.ZipFile(zip)) {
            assertTrue(file.getEntry("examples.txt") != null);
        }

        // The go-live action opens the live course list, and the test waits for the course name to
        // load there.
        bridge.performAction("OPEN_GO_LIVE", "{\"screen\": \"SCREEN_GO_LIVE\"}");
        Activity live = next(page);
        assertEquals(co.valmera.app.ui.common.liveClasses.courseList.CourseListLiveActivity.class, live.getClass());
        waitFor(() -> texts(live).contains("Algebra for Class 10"));
    }

    @Test
    public void aCourseTheBackendDoesNotHaveOrALinkWithoutOneIsRefused() throws Exception {
        Activity home = signIn(backend, "9000000002");
        // For an id the backend has no course for, the screen stays open with a not-available
        // message and hides both the content and the buy button.
        Activity missing = follow(home, link("SCREEN_COURSE_DETAILS", "999"));
        waitFor(() -> texts(missing).contains("This course is not available"));
        assertFalse(missing.findViewById(R.id.layout_content).isShown());
        assertFalse(missing.findViewById(R.id.btn_buy_now).isShown());

        // A link with no id fails before anything loads: the screen finishes at once and the
        // generic try-again toast is shown.
        Activity noId = follow(home, link("SCREEN_COURSE_DETAILS", null));
        assertTrue(noId.isFinishing());
        assertEquals(home.getString(R.string.error_loading_try_again), ShadowToast.getTextOfLatestToast());

        // A page's close action closes the page; an action the app does not know is ignored.
        Activity page = follow(home, link("UTIL_WEBVIEW", "https://valmera.test/courses/101/page"));
        WebViewJSBridge bridge = bridgeOf(page);
        // Both bridge calls pass null data.
        bridge.performAction("SOMETHING_ELSE", null);
        assertFalse(page.isFinishing());
        bridge.performAction("ACTION_CLOSE", null);
        assertTrue(page.isFinishing());
    }

    @Test
    public void aStudentsTestAttemptOpensItsTestPageWhoseBackReturnsToTheTestList() throws Exception {
        Activity home = signIn(backend, "9000000002");
        Activity page = follow(home, link("UTIL_WEBVIEW", "https://valmera.test/courses/101/page"));
        shadowOf(page.getApplication()).grantPermissions("android.permission.READ_MEDIA_IMAGES",
                "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_AUDIO");
        WebViewJSBridge bridge = bridgeOf(page);
        // In this action's JSON the URL key is upper-case, unlike the lower-case url key in the
        // other actions.
        bridge.performAction("ACTION_TEST_ATTEMPT", "{\"id\": 7003, \"courseId\": 101, \"name\": \"Algebra quiz\","
                + " \"URL\": \"https://valmera.test/tests/7003/attempt\"}");
        // The attempt is started for a result, so its intent is taken from the for-result queue
        // and opened by the test.
        Intent attempt = shadowOf(page).getNextStartedActivityForResult().intent;
        Activity test = open(attempt);
        assertEquals(co.valmera.app.ui.student.cms.web.CMSWebviewActivity.class, test.getClass());
        assertEquals("https://valmera.test/tests/7003/attempt",
                shadowOf((WebView) test.findViewById(R.id.web_view)).getLastLoadedUrl());

        // Pressing back on the test page finishes it with a result whose PARAM_TEST_STATE extra
        // names the test-listing screen.
        test.onBackPressed();
        assertTrue(test.isFinishing());
        // The result is fed to the course page, which stays open afterwards.
        shadowOf(page).receiveResult(attempt, shadowOf(test).getResultCode(), shadowOf(test).getResultIntent());
        assertEquals("TEST_LISTING_SCREEN", shadowOf(test).getResultIntent().getStringExtra("PARAM_TEST_STATE"));
        assertFalse(page.isFinishing());
    }
}

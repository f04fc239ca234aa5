/*
 * A Robolectric test of a student uploading an answer sheet. The student opens a course web page
 * through the UTIL_WEBVIEW deeplink, and the test calls the page's JavaScript bridge directly to
 * run the SCREEN_UPLOAD_ANSWER_SHEET deeplink. In the upload screen it chooses documents, hands
 * back a real cache file as the picker's result, and submits. The test passes once the backend
 * lists the file's name for test 7.
 */
package co.valmera.app.ui.common.videostore;

import static co.valmera.app.Screens.idle;
import static co.valmera.app.Screens.next;
import static co.valmera.app.Screens.open;
import static co.valmera.app.Screens.signIn;
import static co.valmera.app.Screens.started;
import static co.valmera.app.Screens.texts;
import static co.valmera.app.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import co.valmera.app.BackendTest;
import co.valmera.app.R;
import co.valmera.app.data.model.common.deeplink.DeeplinkModel;
import co.valmera.app.ui.common.aboutus.CommonWebViewActivity;
import co.valmera.app.ui.common.videostore.subjectiveTest.UploadAnswerSheetActivity;
import co.valmera.app.ui.common.videostore.webview.WebViewJSBridge;
import utilities.DeeplinkNavigator;

/** A subjective test's answer sheets, from its question paper (a course web page). */
@RunWith(RobolectricTestRunner.class)
public class UploadAnswerSheetTest extends BackendTest {

    @Test
    public void aStudentUploadsAnAnswerSheetFromTheQuestionPaperAndTheBackendHasIt() throws Exception {
        // Granting the media permissions lets the upload screen's permission checks pass without a
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
        Activity home = signIn(backend, "9000000002");
        DeeplinkModel page = new DeeplinkModel();
        page.setScreen("UTIL_WEBVIEW");
        page.setParamOne("https://valmera.test/courses/101/page");
        Activity paper = open(DeeplinkNavigator.buildIntent(home, page));
        // getJavascriptInterface returns the object the activity registered under BRIDGE_NAME, and
        // calling it from Java does what a script call in the page would.
        WebViewJSBridge bridge = (WebViewJSBridge) shadowOf((WebView) paper.findViewById(R.id.web_view))
                .getJavascriptInterface(CommonWebViewActivity.BRIDGE_NAME);

        // paramOne is JSON nested as a string inside the outer JSON, so its quotes are escaped
        // twice, and it carries testId 7, studentTestId 71 and contentId 301.
        bridge.onDeeplinkExecuted("{\"screen\": \"SCREEN_UPLOAD_ANSWER_SHEET\", "
                + "\"paramOne\": \"{\\\"testId\\\": 7, \\\"studentTestId\\\": 71, \\\"contentId\\\": 301}\", \"paramTwo\": \"3\"}");
        Activity screen = next(paper);
        assertEquals(UploadAnswerSheetActivity.class, screen.getClass());
        // idle lets the screen show its source dialog, and tv_documents picks documents from that
        // dialog.
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_documents).performClick();
        Intent picker = started(screen);
        // The picked URI points at a real 2048-byte file in the cache, so the screen can read it
        // when it uploads.
        File sheet = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ravi-answers.pdf");
        byte[] content = new byte[2048];
        Arrays.fill(content, (byte) 'a');
        Files.write(sheet.toPath(), content);
        ArrayList<Uri> picked = new ArrayList<>();
        picked.add(Uri.fromFile(sheet));
        // The picker's result returns the list of URIs under SELECTED_DOCS.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("SELECTED_DOCS", picked));
        // Both the file's name and the count of one sheet are waited for before submitting.
        waitFor(() -> texts(screen).contains("ravi-answers.pdf") && texts(screen).contains("1 answer sheet"));

        screen.findViewById(R.id.submit_button).performClick();
        // The backend files answer sheets by test id, so 7 is the testId sent in paramOne.
        waitFor(() -> backend.answerSheetsOf(7).contains("ravi-answers.pdf"));
    }
}

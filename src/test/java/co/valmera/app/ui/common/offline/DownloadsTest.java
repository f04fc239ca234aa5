/*
 * Downloads a course's video and PDF through the course page's JavaScript bridge and waits for
 * both files in the app's offline directory. It then opens the downloads list from the tutor
 * home's toolbar and the course's files screen. The other tests start from that files screen. One
 * plays the video in ExoPlayerActivity and checks its media item, tracks and speed menu. One
 * records a position through SubscriberUpdateService and expects the next play intent to carry it,
 * and one removes the PDF through its confirm dialog.
 */
package co.valmera.app.ui.common.offline;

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
import androidx.appcompat.app.AlertDialog;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import co.valmera.app.BackendTest;
import co.valmera.app.R;
import co.valmera.app.data.model.common.deeplink.DeeplinkModel;
import co.valmera.app.ui.common.aboutus.CommonWebViewActivity;
import co.valmera.app.ui.common.jwplayer.updatesubscriberservice.SubscriberUpdateService;
import co.valmera.app.ui.common.offline.download.OfflineDownloadActivity;
import co.valmera.app.ui.common.offline.download.OfflineDownloadFilesActivity;
import co.valmera.app.ui.common.offline.player.ExoPlayerActivity;
import co.valmera.app.ui.common.videostore.webview.WebViewJSBridge;
import utilities.DeeplinkNavigator;

/** Offline downloads: a course page downloads a video and a PDF; the downloads list, its files, the offline player, removal. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest extends BackendTest {

    /**
     * Passed as-is to the bridge; courseId and id name the downloaded file, as 101_7002.mp4, and
     * url points at the backend's media path on port 18080.
     */
    private static final String VIDEO = "{\"id\": 7002, \"courseId\": 101, \"courseName\": \"Algebra for Class 10\", \"contentType\": 2,"
            + " \"name\": \"Welcome to the course\", \"url\": \"http://127.0.0.1:18080/v2/courses/media/welcome.mp4\"}";
    private static final String PDF = "{\"id\": 7003, \"courseId\": 101, \"courseName\": \"Algebra for Class 10\", \"contentType\": 3,"
            + " \"name\": \"Syllabus\", \"format\": \"pdf\", \"url\": \"http://127.0.0.1:18080/v2/courses/media/syllabus.pdf\"}";

    /** From the tutor home: the course page downloads its video and its PDF; the downloads list opens the course's files. */
    private static Activity downloadAndOpenFiles(Activity home) throws Exception {
        DeeplinkModel link = new DeeplinkModel();
        link.setScreen("UTIL_WEBVIEW");
        link.setParamOne("https://valmera.test/courses/101/page");
        // A UTIL_WEBVIEW deeplink, built by the app's navigator, opens the course page.
        Activity page = open(DeeplinkNavigator.buildIntent(home, link));
        // Grants the media read permissions before the download actions run.
        shadowOf(page.getApplication()).grantPermissions("android.permission.READ_MEDIA_IMAGES",
                "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_AUDIO");
        WebViewJSBridge bridge = (WebViewJSBridge) shadowOf((WebView) page.findViewById(R.id.web_view))
                .getJavascriptInterface(CommonWebViewActivity.BRIDGE_NAME);
        // Called as the page's script would call them; the downloads finish in the background,
        // hence the wait on both file lengths.
        bridge.performAction("ACTION_DOWNLOAD_VIDEO_OFFLINE", VIDEO);
        bridge.performAction("ACTION_DOWNLOAD_PDF_OFFLINE", PDF);
        File dir = new File(page.getFilesDir(), "offline");
        waitFor(() -> new File(dir, "101_7002.mp4").length() > 0 && new File(dir, "101_7003.pdf").length() > 0);
        page.finish();

        tapToolbarItem(home, "SCREEN_OFFLINE_DOWNLOADS");
        Activity downloads = next(home);
        assertEquals(OfflineDownloadActivity.class, downloads.getClass());
        waitFor(() -> texts(downloads).contains("Algebra for Class 10"));
        // The header counts both downloaded items.
        assertTrue(texts(downloads).contains("My downloads (2)"));
        ((View) withText(downloads, "Algebra for Class 10").getParent()).performClick();
        waitFor(() -> shadowOf(downloads).peekNextStartedActivity() != null);
        Activity files = next(downloads);
        assertEquals(OfflineDownloadFilesActivity.class, files.getClass());
        waitFor(() -> texts(files).contains("Welcome to the course") && texts(files).contains("Syllabus"));
        return files;
    }

    @Test
    public void aCoursesVideoAndPdfAreDownloadedAndListed() throws Exception {
        Activity files = downloadAndOpenFiles(signIn(backend, "9000000001"));
        // (2) is the files screen's count of its items.
        assertTrue(texts(files).contains("(2)"));
        assertEquals(2, ((RecyclerView) files.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void theDownloadedVideoIsReadyWithItsTracksInTheOfflinePlayerAtTheChosenSpeed() throws Exception {
        Activity files = downloadAndOpenFiles(signIn(backend, "9000000001"));
        ((View) withText(files, "Welcome to the course").getParent().getParent()).performClick();
        Activity player = next(files);
        assertEquals(ExoPlayerActivity.class, player.getClass());
        Player exo = ((PlayerView) player.findViewById(R.id.player_view)).getPlayer();
        File video = new File(new File(player.getFilesDir(), "offline"), "101_7002.mp4");
        // The player plays the local file, not the backend URL.
        assertEquals(Uri.fromFile(video), exo.getCurrentMediaItem().localConfiguration.uri);
        // The controls (hidden while it plays) carry the video's title.
        assertEquals("Welcome to the course", ((TextView) player.findViewById(R.id.tv_video_title)).getText().toString());
        // The file's two qualities, read from the downloaded file.
        waitFor(() -> exo.getPlaybackState() == Player.STATE_READY);
        assertEquals(2, exo.getCurrentTracks().getGroups().size());
        // Two track groups are read from the file, and the second group's first format is 720
        // pixels high.
        assertEquals(720, exo.getCurrentTracks().getGroups().get(1).getTrackFormat(0).height);

        player.findViewById(R.id.ll_speed).performClick();
        PopupWindow menu = shadowOf(player.getApplication()).getLatestPopupWindow();
        ViewGroup items = (ViewGroup) menu.getContentView();
        // The speed menu is a PopupWindow whose content children are the speed labels; the one
        // reading 2X is clicked.
        for (int i = 0; i < items.getChildCount(); i++) {
            if ("2X".contentEquals(((TextView) items.getChildAt(i)).getText())) items.getChildAt(i).performClick();
        }
        // The player's speed and the label both follow the pick, and the menu closes.
        assertEquals(2f, exo.getPlaybackParameters().speed, 0f);
        assertEquals("Speed (2X)", ((TextView) player.findViewById(R.id.tv_speed)).getText().toString());
        assertFalse(menu.isShowing());
    }

    /** Left at a position, the video's stop report keeps it in the offline store; opened again, it plays from there. */
    @Test
    public void aVideoLeftAtAPositionOpensThereAgain() throws Exception {
        Activity files = downloadAndOpenFiles(signIn(backend, "9000000001"));
        ((View) withText(files, "Welcome to the course").getParent().getParent()).performClick();
        android.content.Intent played = started(files);
        Activity player = open(played);
        ((PlayerView) player.findViewById(R.id.player_view)).getPlayer().seekTo(600);
        player.onBackPressed();
        // Robolectric only records a started service: the report runs as the service.
        android.content.Intent report = shadowOf(player.getApplication()).getNextStartedService();
        assertEquals(SubscriberUpdateService.class.getName(), report.getComponent().getClassName());
        // Creates the service and runs onStartCommand with the recorded intent, so the position is
        // written to the offline store.
        org.robolectric.Robolectric.buildService(SubscriberUpdateService.class, report).create().startCommand(0, 1);

        // The files screen lists the stored items again; a tap opens the player on the item as stored.
        shadowOf(files).receiveResult(played, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        // Each pass taps the row again and takes the started intent, until its PARAM_CONTENT item
        // has lastSeek 600; getNextStartedActivity consumes the intent, so an older one is not
        // read twice.
        waitFor(() -> {
            ((View) withText(files, "Welcome to the course").getParent().getParent()).performClick();
            android.content.Intent again = shadowOf(files).getNextStartedActivity();
            return again != null && Long.valueOf(600).equals(((models.CourseItem) again.getSerializableExtra("PARAM_CONTENT")).getLastSeek());
        });
    }

    @Test
    public void aRemovedDownloadLeavesTheListAndItsFileIsGone() throws Exception {
        Activity files = downloadAndOpenFiles(signIn(backend, "9000000001"));
        File pdf = new File(new File(files.getFilesDir(), "offline"), "101_7003.pdf");
        View row = (View) withText(files, "Syllabus").getParent().getParent();
        // The row's iv_action button asks to remove the download.
        row.findViewById(R.id.iv_action).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !texts(files).contains("Syllabus"));
        // Removal deletes the PDF file and leaves the video listed.
        assertFalse(pdf.exists());
        assertTrue(texts(files).contains("Welcome to the course"));
    }
}

/*
 * Drives the notification create screen from the tutor's panel. The recipients and landing pickers
 * start as separate activities, and their results are passed back by hand with receiveResult.
 * Sending finishes the create screen and starts AttachmentUploadService; sentToUploadService runs
 * that service and returns its bundle for the tests to check the API tag, id and JSON body. The
 * backend's record of the tutor's notifications then confirms the send. The edit test reaches the
 * same screen from a scheduled notification's detail, and the refusal test triggers each
 * validation message in turn.
 */
package co.valmera.app.ui.common.notifications;

import static co.valmera.app.Screens.idle;
import static co.valmera.app.Screens.next;
import static co.valmera.app.Screens.open;
import static co.valmera.app.Screens.started;
import static co.valmera.app.Screens.texts;
import static co.valmera.app.Screens.waitFor;
import static co.valmera.app.Screens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import co.valmera.app.BackendTest;
import co.valmera.app.R;
import co.valmera.app.ui.common.aboutus.CommonWebViewActivity;
import co.valmera.app.ui.common.attachment.AttachmentUploadService;
import co.valmera.app.ui.common.notifications.create.CreateNotificationsActivity;
import co.valmera.app.ui.common.notifications.create.notificationRecipients.NotificationRecipientsActivity;
import co.valmera.app.ui.common.videostore.webview.WebViewJSBridge;
import co.valmera.app.ui.common.notifications.landing.LandingActivity;

/**
 * Creating a notification from the tutor's notification panel (its recipients and landing screen
 * picked on their screens), and editing a scheduled one from its detail. Sending hands the
 * notification to the attachment upload service (AttachmentUploadService).
 */
@RunWith(RobolectricTestRunner.class)
public class CreateNotificationsTest extends BackendTest {

    private Activity createScreen() throws Exception {
        // Signs in as the tutor and opens the panel; the create button shows only once the panel
        // has loaded, hence the wait.
        Activity panel = NotificationsTest.panelFromTutorHome(backend);
        waitFor(() -> panel.findViewById(R.id.fab_create_notification).isShown());
        panel.findViewById(R.id.fab_create_notification).performClick();
        Activity create = next(panel);
        assertEquals(CreateNotificationsActivity.class, create.getClass());
        return create;
    }

    /** The recipients screen, the batch with this name ticked, then Done. */
    private static void pickBatch(Activity create, String batch) throws Exception {
        create.findViewById(R.id.recipients_button).performClick();
        Intent request = started(create);
        // started returns the intent the create screen launched, and open builds that activity, so
        // request is the same intent later given to receiveResult.
        Activity recipients = open(request);
        assertEquals(NotificationRecipientsActivity.class, recipients.getClass());
        // Waits for the backend's batches to be listed before ticking one.
        waitFor(() -> texts(recipients).contains(batch));
        ((CheckBox) withText(recipients, batch)).performClick();
        // One ticked batch shows the 1 selected count.
        assertTrue(texts(recipients).contains("1 selected"));
        recipients.findViewById(R.id.btn_done).performClick();
        // Hands the picker's result code and intent back to the create screen, as onActivityResult
        // would receive them.
        shadowOf(create).receiveResult(request, shadowOf(recipients).getResultCode(), shadowOf(recipients).getResultIntent());
    }

    /** The landing screen picker; its first screen (selected at first), saved. */
    private static void pickLanding(Activity create) throws Exception {
        create.findViewById(R.id.landing_screen_layout).performClick();
        Intent request = started(create);
        Activity landing = open(request);
        assertEquals(LandingActivity.class, landing.getClass());
        waitFor(() -> texts(landing).contains("Web page"));
        // The first landing option, selected when the picker opens, is saved without a tap on it.
        landing.findViewById(R.id.btn_save).performClick();
        shadowOf(create).receiveResult(request, shadowOf(landing).getResultCode(), shadowOf(landing).getResultIntent());
    }

    /** What the screen handed to the upload service, which then runs (Robolectric only records a started service). */
    private static Bundle sentToUploadService() {
        // Takes the next service start Robolectric recorded for the application.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AttachmentUploadService.class.getName(), service.getComponent().getClassName());
        // Creates the service and runs onStartCommand with the recorded intent, flags 0 and start
        // id 1, so the upload reaches the backend.
        Robolectric.buildService(AttachmentUploadService.class, service).create().startCommand(0, 1);
        // PARAM_BUNDLE carries the API tag, id and JSON body the screen prepared.
        return service.getBundleExtra("PARAM_BUNDLE");
    }

    @Test
    public void aTutorCreatesANotificationForABatchAndSendsIt() throws Exception {
        Activity create = createScreen();
        pickBatch(create, "Class 9 Science");
        // The recipient summary appears once the picker's result is received.
        waitFor(() -> texts(create).contains("1 Batch(s)"));
        ((EditText) create.findViewById(R.id.notification_title)).setText("Science fair");
        ((EditText) create.findViewById(R.id.notification_detail)).setText("Bring your models on Saturday");
        pickLanding(create);
        // The chosen landing screen is shown by name on the create screen.
        assertTrue(texts(create).contains("Notifications"));

        create.findViewById(R.id.send_button).performClick();
        Bundle bundle = sentToUploadService();
        assertEquals("API_CREATE_NEW_NOTIFICATION", bundle.getString("PARAM_API_TAG"));
        JsonObject json = JsonParser.parseString(bundle.getString("PARAM_JSON_OBJECT")).getAsJsonObject();
        // The title field is sent as notificationType and the detail as notificationText.
        assertEquals("Science fair", json.get("notificationType").getAsString());
        assertEquals("Bring your models on Saturday", json.get("notificationText").getAsString());
        // The picked batch's id from the backend data comes first in batchIdArr.
        assertEquals(42, json.getAsJsonArray("batchIdArr").get(0).getAsInt());
        // A notification sent without a schedule has an empty scheduledAt.
        assertEquals("", json.get("scheduledAt").getAsString());
        // Sending finishes the create screen without waiting for the upload.
        assertTrue(create.isFinishing());
        // The service sends it: the backend keeps it for the batch's students, as sent by the tutor.
        waitFor(() -> backend.notificationsFrom(1).toString().contains("Bring your models on Saturday"));
    }

    @Test
    public void anImagePickedFromTheLibraryPageIsTheNotificationsBanner() throws Exception {
        Activity create = createScreen();
        create.findViewById(R.id.add_icon_layout).performClick();
        idle();
        android.app.Dialog sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        // The option sits in the sheet dialog rather than the activity's layout, so it is found by
        // text in the dialog's decor view.
        sheet.getWindow().getDecorView().findViewsWithText(found, "Select from library", android.view.View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        Intent request = started(create);
        // A copy opens the page: the host names the screen on the intent it is given.
        Activity library = open(new Intent(request));
        assertEquals(CommonWebViewActivity.class, library.getClass());
        // The page's JavaScript bridge, registered under BRIDGE_NAME, is called here as the page's
        // script would call it.
        WebViewJSBridge bridge = (WebViewJSBridge) shadowOf((android.webkit.WebView) library.findViewById(R.id.web_view))
                .getJavascriptInterface(CommonWebViewActivity.BRIDGE_NAME);
        // A UTIL_IMAGE_PICK deeplink finishes the page with a result; once it is received, the
        // create screen shows paramOne.
        bridge.onDeeplinkExecuted("{\"screen\": \"UTIL_IMAGE_PICK\", \"paramOne\": \"Science fair banner\","
                + " \"paramTwo\": \"https://valmera.test/library/banner.png\"}");
        assertTrue(library.isFinishing());
        shadowOf(create).receiveResult(request, shadowOf(library).getResultCode(), shadowOf(library).getResultIntent());
        idle();
        assertTrue(texts(create).contains("Science fair banner"));
    }

    @Test
    public void aScheduledNotificationIsEditedFromItsDetail() throws Exception {
        Activity panel = NotificationsTest.panelFromTutorHome(backend);
        // Scheduled(1) on the tab shows the scheduled list has loaded with its one item.
        waitFor(() -> texts(panel).contains("Scheduled(1)"));
        ((ViewPager) panel.findViewById(R.id.view_pager_notifications)).setCurrentItem(2);
        waitFor(() -> texts(panel).contains("Chapter 4 test at 10 am"));
        View row = withText(panel, "Chapter 4 test at 10 am");
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        row.performClick();
        Activity detail = next(panel);
        // The detail's edit menu item opens the create screen, prefilled with the notification.
        shadowOf(detail).clickMenuItem(R.id.option_edit);
        Activity edit = next(detail);
        assertEquals(CreateNotificationsActivity.class, edit.getClass());
        assertEquals("Test on Monday", ((EditText) edit.findViewById(R.id.notification_title)).getText().toString());
        assertTrue(texts(edit).containsAll(java.util.List.of("Chapter 4 test at 10 am", "Ravi Kumar", "Notifications", "Schedule")));

        ((EditText) edit.findViewById(R.id.notification_detail)).setText("Chapter 4 and 5 test at 10 am");
        edit.findViewById(R.id.send_button).performClick();
        Bundle bundle = sentToUploadService();
        // An edit is sent under the edit API tag with the notification's id n4, not under the
        // create tag.
        assertEquals("API_CREATE_EDIT_NEW_NOTIFICATION", bundle.getString("PARAM_API_TAG"));
        assertEquals("n4", bundle.getString("PARAM_ID"));
        JsonObject json = JsonParser.parseString(bundle.getString("PARAM_JSON_OBJECT")).getAsJsonObject();
        assertEquals("Chapter 4 and 5 test at 10 am", json.get("notificationText").getAsString());
        // The edit keeps the notification's scheduled time.
        assertTrue(json.get("scheduledAt").getAsString().startsWith("2027-06-06T"));
        waitFor(() -> backend.notificationsFrom(1).toString().contains("Chapter 4 and 5 test at 10 am"));
    }

    @Test
    public void aNotificationWithoutRecipientsTitleOrLandingScreenIsRefused() throws Exception {
        Activity create = createScreen();
        ((EditText) create.findViewById(R.id.notification_title)).setText("Science fair");
        create.findViewById(R.id.send_button).performClick();
        // Recipients are checked first, so a valid title alone is refused for lacking a recipient.
        waitFor(() -> texts(create).contains("Select at least one recipient"));

        pickBatch(create, "Class 10 Maths");
        ((EditText) create.findViewById(R.id.notification_title)).setText("Hi");
        create.findViewById(R.id.send_button).performClick();
        // Hi has 2 characters, below the 3-character minimum.
        waitFor(() -> texts(create).contains("Enter a title of at least 3 characters"));

        ((EditText) create.findViewById(R.id.notification_title)).setText("Science fair");
        create.findViewById(R.id.send_button).performClick();
        // With recipients and a valid title, the missing landing screen is the last check.
        waitFor(() -> texts(create).contains("Select a landing screen"));
        assertFalse(create.isFinishing());
        // None of the refused attempts starts the upload service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}

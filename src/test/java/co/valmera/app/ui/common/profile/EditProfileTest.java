/*
 * Signs in through the shared backend harness and reaches screens from the home's toolbar items,
 * then checks both what the screens show and what the backend stored. Each profile test sets the
 * home field before openEditProfile reads it. Saves are triggered through the shadow's menu click,
 * confirmed by waiting for the screen to finish, and then checked on the backend's user record.
 * The PDF test writes its files into app storage and opens the viewer directly with a file path.
 */
package co.valmera.app.ui.common.profile;

import static co.valmera.app.Screens.next;
import static co.valmera.app.Screens.open;
import static co.valmera.app.Screens.signIn;
import static co.valmera.app.Screens.started;
import static co.valmera.app.Screens.tapToolbarItem;
import static co.valmera.app.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import co.valmera.app.BackendTest;
import co.valmera.app.R;
import co.valmera.app.data.model.common.deeplink.DeeplinkModel;
import co.valmera.app.ui.common.fullscreen.FullScreenActivity;
import co.valmera.app.ui.common.pdfview.PdfViewerActivity;
import utilities.DeeplinkNavigator;

/** Editing the signed-in tutor's profile and the full-screen image, from the tutor home's toolbar items (links the backend sends). */
@RunWith(RobolectricTestRunner.class)
public class EditProfileTest extends BackendTest {

    /**
     * Set at the start of each test; openEditProfile reads it, so calling it before signIn would
     * pass null to tapToolbarItem.
     */
    private Activity home;

    /**
     * Taps the edit-profile toolbar item and returns the screen that tap started, failing if that
     * screen is not an EditProfileActivity.
     */
    private Activity openEditProfile() throws Exception {
        tapToolbarItem(home, "SCREEN_EDIT_PROFILE");
        Activity edit = next(home);
        assertEquals(EditProfileActivity.class, edit.getClass());
        return edit;
    }

    @Test
    public void aTutorChangesTheNameAndDesignation() throws Exception {
        home = signIn(backend, "9000000001");
        Activity edit = openEditProfile();
        EditText name = edit.findViewById(R.id.et_name);
        assertEquals("Asha Rao", name.getText().toString());
        name.setText("Asha Rao Menon");
        ((EditText) edit.findViewById(R.id.et_designation)).setText("Head of Maths");
        // option_1 acts as the save action here: after it, the backend holds the new values.
        shadowOf(edit).clickMenuItem(R.id.option_1);
        // The save completes asynchronously. Waiting for the screen to finish makes the backend
        // read below happen after it.
        waitFor(edit::isFinishing);

        JsonObject stored = backend.user("9000000001");
        assertEquals("Asha Rao Menon", stored.get("name").getAsString());
        assertEquals("Head of Maths", stored.get("designation").getAsString());
        // A second edit screen, opened from the same home, loads the saved values, which shows
        // they were read back and not just left on the old screen.
        Activity again = openEditProfile();
        assertEquals("Asha Rao Menon", ((EditText) again.findViewById(R.id.et_name)).getText().toString());
        assertEquals("Head of Maths", ((EditText) again.findViewById(R.id.et_designation)).getText().toString());
    }

    @Test
    public void anEmptyOrShortNameIsRefusedAndNothingIsSaved() throws Exception {
        home = signIn(backend, "9000000001");
        Activity edit = openEditProfile();
        EditText name = edit.findViewById(R.id.et_name);
        name.setText("");
        shadowOf(edit).clickMenuItem(R.id.option_1);
        // Each click validates the field again. The empty name gets the empty-name error, and the
        // two-character name below replaces it with a different one.
        assertEquals(edit.getString(R.string.name_cant_be_empty), String.valueOf(name.getError()));
        name.setText("As");
        shadowOf(edit).clickMenuItem(R.id.option_1);
        assertEquals(edit.getString(R.string.name_should_be_at_least_3_char), String.valueOf(name.getError()));
        // Neither refused click closes the screen, and the backend still holds the original name.
        assertFalse(edit.isFinishing());
        assertEquals("Asha Rao", backend.user("9000000001").get("name").getAsString());
    }

    @Test
    public void anImageOpensFullScreenAndItsTapOpensItsTarget() throws Exception {
        home = signIn(backend, "9000000001");
        tapToolbarItem(home, "SCREEN_FULL_SCREEN");
        Activity fullScreen = next(home);
        assertEquals(FullScreenActivity.class, fullScreen.getClass());
        View image = fullScreen.findViewById(R.id.imageView);
        // isShown is true only when the view and all its ancestors are visible.
        assertTrue(image.isShown());
        image.performClick();
        // The image's tap starts a deeplink intent. Its action ends with the target screen's name,
        // and its parcelable extra carries the link's two parameters.
        Intent target = started(fullScreen);
        assertEquals("co.valmera.app.deeplink.SCREEN_BATCH_DETAILS", target.getAction());
        DeeplinkModel link = target.getParcelableExtra(DeeplinkNavigator.EXTRA_DEEPLINK);
        assertEquals("MATH10", link.getParamOne());
        assertEquals("OVERVIEW", link.getParamTwo());
    }

    @Test
    public void theViewerShowsAPdfsPagesAndClosesOnAFileThatIsNoPdf() throws Exception {
        // The viewer takes a file path, so both files are written to the app's files directory.
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File pdf = new File(dir, "notes.pdf");
        // A minimal two-page PDF: the Pages object lists two page objects with a count of 2, which
        // the page count below must match. ISO-8859-1 writes each character as one byte.
        Files.write(pdf.toPath(), ("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                + "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >> endobj\n"
                + "3 0 obj << /Type /Page /Parent 2 0 R >> endobj\n4 0 obj << /Type /Page /Parent 2 0 R >> endobj\n%%EOF\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        Activity viewer = open(new Intent(RuntimeEnvironment.getApplication(), PdfViewerActivity.class)
                .putExtra("PARAM_DOC_FILE", pdf.getPath()));
        PDFView pdfView = viewer.findViewById(R.id.pdfView);
        assertEquals(2, pdfView.getPageCount());
        // The progress layout is gone once the document has loaded.
        assertEquals(View.GONE, viewer.findViewById(R.id.ll_pdf_pb).getVisibility());
        assertFalse(viewer.isFinishing());

        // For a plain-text file, the viewer must finish itself instead of showing it.
        File notPdf = new File(dir, "notes.txt");
        Files.write(notPdf.toPath(), "plain text".getBytes(StandardCharsets.UTF_8));
        Activity refused = open(new Intent(RuntimeEnvironment.getApplication(), PdfViewerActivity.class)
                .putExtra("PARAM_DOC_FILE", notPdf.getPath()));
        assertTrue(refused.isFinishing());
    }
}

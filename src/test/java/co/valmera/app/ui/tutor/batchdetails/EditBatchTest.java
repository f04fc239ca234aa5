/*
 * Robolectric tests of editing and creating batches. Each test signs in as the tutor and works
 * through the batch screen, the settings screen or the home's add button, against the BackendTest
 * backend. Forms are opened from a started intent and closed through save. save waits for the form
 * to finish and delivers its result code and intent back to the opener. Most tests then check both
 * the shown texts and the backend's stored batch through backend.batchOf.
 */
package co.valmera.app.ui.tutor.batchdetails;

import static co.valmera.app.Screens.batchFromTab;
import static co.valmera.app.Screens.idle;
import static co.valmera.app.Screens.next;
import static co.valmera.app.Screens.open;
import static co.valmera.app.Screens.openTab;
import static co.valmera.app.Screens.signIn;
import static co.valmera.app.Screens.started;
import static co.valmera.app.Screens.texts;
import static co.valmera.app.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import co.valmera.app.BackendTest;
import co.valmera.app.R;
import co.valmera.app.ui.tutor.batchdetails.settings.BatchSettingsActivity;
import co.valmera.app.ui.tutor.createbatch.CreateBatchActivity;
import co.valmera.app.ui.tutor.createbatch.batchupdate.UpdateBatchActivity;

/** Editing a batch from its overview, its settings, and creating a batch from them and from the home, from the tutor's sign-in. */
@RunWith(RobolectricTestRunner.class)
public class EditBatchTest extends BackendTest {

    /**
     * Waiting for the "Edit batch" text ensures the overview has loaded; the permission test later
     * checks that this text is gone.
     */
    private Activity openBatch() throws Exception {
        Activity home = signIn(backend, "9000000001");
        Activity details = batchFromTab(home);
        waitFor(() -> texts(details).contains("Edit batch"));
        return details;
    }

    /** The form's subjects once loaded, with the row of this name tapped. */
    private static void tapSubject(Activity form, String name) throws Exception {
        ListView list = form.findViewById(R.id.lv_subjects);
        // Exactly three subject rows are expected, so this helper fits only a backend that serves
        // three subjects.
        waitFor(() -> list.getChildCount() == 3);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A tap toggles the row: on the edit form it takes an already chosen subject off, and
            // on the create form it chooses one.
            if (name.equals(list.getAdapter().getItem(i))) list.performItemClick(list.getChildAt(i), i, i);
        }
    }

    /** Saves the form, and hands its result back to the screen that opened it. */
    private static Intent save(Activity form, Activity opener, Intent request) throws Exception {
        form.findViewById(R.id.btn_save).performClick();
        // Saving goes through the backend, so the form finishes asynchronously.
        waitFor(form::isFinishing);
        Intent result = shadowOf(form).getResultIntent();
        // The form's own result code and intent are passed on, so any result the form sets is what
        // the opener sees.
        shadowOf(opener).receiveResult(request, shadowOf(form).getResultCode(), result);
        idle();
        return result;
    }

    @Test
    public void theBatchEditedFromItsOverviewShowsItsNewNameAndKeepsItsSubjects() throws Exception {
        Activity details = openBatch();
        details.findViewById(R.id.btn_edit_batch).performClick();
        Intent request = started(details);
        Activity edit = open(request);
        assertTrue(edit instanceof UpdateBatchActivity);
        // The form is filled from the existing batch as soon as it opens.
        assertEquals("Class 10 Maths", ((EditText) edit.findViewById(R.id.et_batch_name)).getText().toString());
        // Its subjects were never set, so every subject is the batch's; Chemistry is taken off.
        tapSubject(edit, "Chemistry");
        ((EditText) edit.findViewById(R.id.et_batch_name)).setText("Class 10 Algebra");
        // After this save the name and the subjects are checked both on screen and in the backend.
        save(edit, details, request);
        waitFor(() -> texts(details).contains("Class 10 Algebra"));
        assertFalse(texts(details).contains("Class 10 Maths"));
        assertEquals("Class 10 Algebra", backend.batchOf("MATH10").get("name").getAsString());
        // With Chemistry tapped off, the stored subject ids are the array's compact JSON text
        // "[1,2]".
        assertEquals("[1,2]", backend.batchOf("MATH10").get("subjectIds").toString());
    }

    @Test
    public void aBatchWithoutANameIsRefused() throws Exception {
        Activity details = openBatch();
        details.findViewById(R.id.btn_edit_batch).performClick();
        Activity edit = next(details);
        ((EditText) edit.findViewById(R.id.et_batch_name)).setText("  ");
        edit.findViewById(R.id.btn_save).performClick();
        idle();
        assertEquals("Please enter the batch's name", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        // A refused save sends nothing: the backend keeps the old name.
        assertEquals("Class 10 Maths", backend.batchOf("MATH10").get("name").getAsString());
    }

    @Test
    public void aBatchCreatedFromTheSettingsOpensOnItsScreen() throws Exception {
        Activity details = openBatch();
        details.findViewById(R.id.iv_toolbar_settings).performClick();
        Intent settingsRequest = started(details);
        Activity settings = open(settingsRequest);
        assertTrue(settings instanceof BatchSettingsActivity);
        settings.findViewById(R.id.btn_create_batch).performClick();
        // The create button finishes the settings screen at once, with the result the batch screen
        // acts on.
        assertTrue(settings.isFinishing());
        shadowOf(details).receiveResult(settingsRequest, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        idle();

        // Handling that result makes the batch screen start the create form itself.
        Intent createRequest = started(details);
        Activity create = open(createRequest);
        assertTrue(create instanceof CreateBatchActivity);
        tapSubject(create, "Physics");
        ((EditText) create.findViewById(R.id.et_batch_name)).setText("Class 11 Physics");
        Intent result = save(create, details, createRequest);
        // The new batch's code comes back in the create form's result under "PARAM_BATCH_CODE",
        // and it is the key into the backend.
        String code = result.getStringExtra("PARAM_BATCH_CODE");
        assertEquals("Class 11 Physics", backend.batchOf(code).get("name").getAsString());
        assertEquals("Physics", backend.batchOf(code).get("subjectName").getAsString());

        // The batch screen opens on the new batch and the old one closes.
        assertTrue(details.isFinishing());
        Activity created = next(details);
        waitFor(() -> texts(created).contains("Class 11 Physics"));
    }

    @Test
    public void aBatchCreatedFromTheHomesAddButtonIsListedOnTheBatchesTab() throws Exception {
        Activity home = signIn(backend, "9000000001");
        openTab(home, "Batches");
        // The Batches tab must have loaded its list before the add button is used, so the new
        // entry can later be told apart.
        waitFor(() -> texts(home).contains("Class 10 Maths"));
        home.findViewById(R.id.fab).performClick();
        Intent request = started(home);
        Activity create = open(request);
        assertTrue(create instanceof CreateBatchActivity);
        tapSubject(create, "Chemistry");
        ((EditText) create.findViewById(R.id.et_batch_name)).setText("Class 12 Chemistry");
        // Returning the result to the home is what makes its Batches tab reload.
        save(create, home, request);
        waitFor(() -> texts(home).contains("Class 12 Chemistry"));
    }

    @Test
    public void aCoownerPermissionSwitchedOffInTheSettingsIsKeptAndApplied() throws Exception {
        Activity details = openBatch();
        details.findViewById(R.id.iv_toolbar_settings).performClick();
        Intent request = started(details);
        Activity settings = open(request);
        // Clicking the switch turns the edit permission off and sends it to the backend at once.
        settings.findViewById(R.id.switch_batch).performClick();
        // The backend stores the permission as an int, and 0 means off.
        waitFor(() -> backend.batchOf("MATH10").getAsJsonObject("batchCoownerSettings").get("batchEditPermission").getAsInt() == 0);
        // The screen keeps the change (its result) once the backend's answer has landed, a moment after the backend has it.
        co.valmera.app.Screens.settle();
        // Leaving by back sets RESULT_OK, so the batch screen reloads its permissions.
        settings.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        shadowOf(details).receiveResult(request, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        idle();
        // The overview offers edit batch no more.
        assertFalse(texts(details).contains("Edit batch"));
    }
}

/*
 * Tests the category screen in two ways. The first sets the application's shouldOpenCategory flag
 * so that signing in as the tutor leads to CategoryActivity, picks one category in its
 * OptionsBottomSheet and confirms it, then checks what the backend stored. The second builds
 * CategoryActivity once for each IS_FROM_STUDENT value, recreates it, and checks that exactly one
 * sheet is left and that its list loads again.
 */
package co.valmera.app.ui.common.chatV2.options;

import static co.valmera.app.Screens.next;
import static co.valmera.app.Screens.signIn;
import static co.valmera.app.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import co.valmera.app.BackendTest;
import co.valmera.app.R;
import co.valmera.app.ValmeraApplication;

/** The category screen that a home opens once, where the user picks chat categories. */
@RunWith(RobolectricTestRunner.class)
public class CategoryScreenTest extends BackendTest {

    @Test
    public void aTutorPicksACategoryThatTheBackendSaves() throws Exception {
        ((ValmeraApplication) RuntimeEnvironment.getApplication()).shouldOpenCategory = true;
        Activity screen = next(signIn(backend, "9000000001"));
        assertTrue(screen instanceof CategoryActivity);
        View sheet = ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("OptionsBottomSheet").getView();
        RecyclerView list = sheet.findViewById(R.id.rv_categories);
        // Waiting for four children as well as four adapter items makes sure the rows are laid out
        // before they are searched.
        waitFor(() -> list.getAdapter().getItemCount() == 4 && list.getChildCount() == 4);
        View science = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tv_name);
            // contentEquals compares with the CharSequence from getText without converting it.
            if ("Science".contentEquals(name.getText())) science = name;
        }
        // If no row reads Science, science is still null and this click throws
        // NullPointerException.
        science.performClick();
        sheet.findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> backend.categoriesOf("9000000001").size() == 1);
        // The picked category is stored as the number 2, and it is the only one stored for the
        // tutor.
        assertEquals(2, backend.categoriesOf("9000000001").get(0).getAsInt());
        // After saving, a dialog is shown.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aRotationLeavesOneWorkingSheetInEachFlow() throws Exception {
        signIn(backend, "9000000001");
        // IS_FROM_STUDENT chooses the flow, and each flow is expected to show its sheet under its
        // own tag.
        for (String tag : new String[] {"OptionsBottomSheet", "CategoriesBottomSheet"}) {
            android.content.Intent intent = new android.content.Intent(RuntimeEnvironment.getApplication(), CategoryActivity.class)
                    .putExtra("IS_FROM_STUDENT", tag.equals("CategoriesBottomSheet"));
            org.robolectric.android.controller.ActivityController<CategoryActivity> screen =
                    org.robolectric.Robolectric.buildActivity(CategoryActivity.class, intent).setup();
            waitFor(() -> screen.get().getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
            // recreate destroys and rebuilds the activity as a configuration change would,
            // restoring its fragments.
            screen.recreate();
            // Exactly one fragment after recreation means the restored sheet was not added a
            // second time.
            waitFor(() -> screen.get().getSupportFragmentManager().getFragments().size() == 1);
            // The fragment is looked up again, because the one found before recreate belongs to
            // the destroyed activity.
            RecyclerView list = screen.get().getSupportFragmentManager().findFragmentByTag(tag).requireView().findViewById(R.id.rv_categories);
            waitFor(() -> list.getAdapter().getItemCount() == 4);
        }
    }
}

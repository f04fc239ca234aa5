/*
 * Opens the multiple-selection screen directly with three items, one of them already chosen, then
 * ticks the third row and presses Done. The result intent, read through the activity's shadow,
 * must list both the preselected item and the newly ticked one. The ids are sorted before
 * comparing, so the order of the result does not matter.
 */
package co.valmera.app.ui.common.utils.multipleselection;

import static co.valmera.app.Screens.open;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import co.valmera.app.R;
import co.valmera.app.ui.base.Selectable;
import co.valmera.app.ui.common.bottomSheet.MyBottomSheetDTO;

/**
 * The multiple-selection screen as the message composer opens it (CreateMessageActivity, not yet
 * in the build): the items and the ones already chosen go in, the checked ones come back.
 */
@RunWith(RobolectricTestRunner.class)
public class MultipleSelectionTest {

    @Test
    public void theCheckedItemsComeBackWithTheOnesChosenBefore() throws Exception {
        // Each item gets a label, a null second argument and an id; getItemId returns the ids 1 to
        // 3 as strings.
        ArrayList<Selectable> items = new ArrayList<>(List.of(new MyBottomSheetDTO("Maths A", null, 1),
                new MyBottomSheetDTO("Science B", null, 2), new MyBottomSheetDTO("Maths C", null, 3)));
        ArrayList<Selectable> chosen = new ArrayList<>(List.of(items.get(0)));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MultipleSelectionActivity.class)
                .putExtra("extra_selectable_items", items)
                .putExtra("extra_selected_items", chosen)
                .putExtra("extra_type", "TYPE_MULTI_ANNOUNCEMENT");
        Activity screen = open(intent);
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // All three rows are laid out as children of the list at once.
        assertEquals(3, list.getChildCount());
        // The third row has id 3; clicking it adds it to the preselected first item.
        list.getChildAt(2).performClick();
        screen.findViewById(R.id.btn_done).performClick();

        ShadowActivity shadow = shadowOf(screen);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        ArrayList<Selectable> result = shadow.getResultIntent().getParcelableArrayListExtra("extra_selected_items");
        List<String> ids = new ArrayList<>();
        for (Selectable item : result) ids.add(item.getItemId());
        // A null comparator sorts the strings in their natural order.
        ids.sort(null);
        assertEquals(List.of("1", "3"), ids);
    }
}

/*
 * Registers an in-process contacts provider under the contacts authority and grants the read
 * permission. It then opens the pick screen in multi-select mode and ticks both listed rows. After
 * Done, the result is read through the activity's Robolectric shadow: a success code and a
 * parcelable list of contacts. Their mobiles must be the provider's numbers with the brackets,
 * dashes and spaces removed.
 */
package co.valmera.app.ui.common.pickcontact;

import static co.valmera.app.Screens.open;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

import co.valmera.app.R;
import co.valmera.app.data.model.contact.ContactModel;

/** Picking contacts of the address book; nothing in the app opens this screen yet, so it is opened directly. */
@RunWith(RobolectricTestRunner.class)
public class PickContactTest {

    /** The device's address book, with two contacts. */
    public static class AddressBook extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor uses whatever projection the screen asks for, and each row gives two
            // values in order. This only works while the screen requests exactly two columns, name
            // first and number second, because MatrixCursor.addRow throws on a different column
            // count.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"Asha Rao", "(90) 000-00001"});
            cursor.addRow(new Object[]{"Ravi Kumar", "90000 00002"});
            return cursor;
        }
        /**
         * These return null or zero; the test only reads through query.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void theTickedContactsComeBackWithPlainNumbers() throws Exception {
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        // Creating the provider with this ProviderInfo registers it for the contacts authority.
        // query ignores the URI, so any ContactsContract URI the screen uses gets the same two
        // rows.
        Robolectric.buildContentProvider(AddressBook.class).create(info);
        // The permission is granted before the screen opens, so the read is already allowed when
        // the screen queries the provider.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);

        Activity screen = open(new Intent(RuntimeEnvironment.getApplication(), PickContactActivity.class)
                .putExtra("param_is_select_multi", true));
        ViewGroup contacts = screen.findViewById(R.id.contacts_layout);
        // There is one row per cursor row, and the provider returns two.
        assertEquals(2, contacts.getChildCount());
        // Both taps add to the selection because the multi-select extra was set when the screen
        // was opened.
        contacts.getChildAt(0).performClick();
        contacts.getChildAt(1).performClick();
        screen.findViewById(R.id.btn_done).performClick();

        ShadowActivity shadow = shadowOf(screen);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        ArrayList<ContactModel> picked = shadow.getResultIntent().getParcelableArrayListExtra("param_selected_contacts");
        // The bracketed number with a dash and the spaced number both come back as ten plain
        // digits, in the provider's row order.
        assertEquals("9000000001", picked.get(0).mobile);
        assertEquals("9000000002", picked.get(1).mobile);
    }
}

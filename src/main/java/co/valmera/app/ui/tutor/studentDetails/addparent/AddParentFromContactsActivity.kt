/*
 * Launches the system picker over phone-number contacts, reads the chosen row's display name and
 * number, and returns them as the result before closing. The picker starts only on a fresh create,
 * so a recreated activity waits for the pending result rather than opening a second picker.
 * Whatever happens, onActivityResult finishes the activity, so a cancelled or empty pick leaves
 * Android's default cancelled result.
 */
package co.valmera.app.ui.tutor.studentDetails.addparent

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import co.valmera.app.ui.base.BaseActivity

/** Picks one phone contact and returns its "name" and "number" to the caller. */
class AddParentFromContactsActivity : BaseActivity() {

    companion object {
        private const val REQUEST_PICK_CONTACT = 1
        private const val EXTRA_SINGLE = "EXTRA_SINGLE"

        fun createIntent(context: Context, single: Boolean): Intent =
            Intent(context, AddParentFromContactsActivity::class.java).putExtra(EXTRA_SINGLE, single)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            startActivityForResult(Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), REQUEST_PICK_CONTACT)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode == REQUEST_PICK_CONTACT && resultCode == RESULT_OK && uri != null) {
            // The projection fixes the column order: index 0 is the name and index 1 the number,
            // which the getString calls below rely on.
            contentResolver.query(uri, arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER), null, null, null)?.use {
                if (it.moveToFirst()) {
                    setResult(RESULT_OK, Intent().putExtra("name", it.getString(0)).putExtra("number", it.getString(1)))
                }
            }
        }
        finish()
    }
}

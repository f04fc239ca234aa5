package co.valmera.app.ui.common.pickcontact

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import co.valmera.app.R
import co.valmera.app.data.model.contact.ContactModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.pickcontact.SelectContactsFragment
import java.util.ArrayList

/**
 * Hosts a contact-selection fragment and returns the picked contacts to the caller as an activity
 * result. onCreate reads whether multiple selection was requested, sets up the toolbar and adds
 * the fragment once. When the fragment reports a selection through ContactSelectionListener, each
 * phone number is stripped of formatting characters and the list is returned under
 * "param_selected_contacts" with RESULT_OK. Back and the toolbar's home button finish the activity
 * without setting a result.
 */
class PickContactActivity : BaseActivity(), SelectContactsFragment.ContactSelectionListener {

    private var selectMultiple: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_batch)

        selectMultiple = intent.getBooleanExtra("param_is_select_multi", false)

        showContactsFragment()
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)!!
        toolbar.setNavigationIcon(R.drawable.ic_close_cross)
        toolbar.setTitleTextColor(resources.getColor(R.color.white))
        setSupportActionBar(toolbar)
        supportActionBar!!.setTitle(R.string.pick_contact)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    private fun showContactsFragment() {
        setupToolbar()
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a duplicate.
        if (supportFragmentManager.findFragmentByTag("SelectContactsFragment") != null) return

        supportFragmentManager.beginTransaction().apply {
            // The fragment receives the negation of the "param_is_select_multi" extra.
            add(R.id.frame_layout, SelectContactsFragment.newInstance(!selectMultiple), "SelectContactsFragment")
            addToBackStack("SelectContactsFragment")
            commit()
        }
    }

    override fun onBackPressed() {
        // Finishing here skips popping the fragment's back-stack entry, which would otherwise
        // leave the activity empty.
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onContactsSelected(selectedContacts: ArrayList<ContactModel>) {
        // Edits the list in place, so the caller's list is the one returned. For example, "(555)
        // 123-4567" becomes "5551234567", and a null mobile stays null.
        selectedContacts.forEach {
            it.mobile = it.mobile
                ?.replace(" ".toRegex(), "")
                ?.replace("-".toRegex(), "")
                ?.replace( "\\(".toRegex(), "")
                ?.replace("\\)".toRegex(), "")
                ?.trim { ch -> ch <= ' ' }
        }

        val resultIntent = Intent()
        resultIntent.putParcelableArrayListExtra("param_selected_contacts", selectedContacts)
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }
}

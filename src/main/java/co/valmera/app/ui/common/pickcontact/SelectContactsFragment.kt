/*
 * onCreateView wires Done and then checks the contacts permission: if it is already granted the
 * list is built at once, otherwise the permission result does it, and a refusal leaves the list
 * blank. Each contact becomes a CheckBox carrying its ContactModel as tag, and Done reads the
 * ticks back from those tags. The host is the activity, reached by a cast, so a host that does not
 * implement the listener silently gets nothing.
 */
package co.valmera.app.ui.common.pickcontact

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import co.valmera.app.data.model.contact.ContactModel
import databinding.FragmentSelectContactsBinding

/**
 * Lists the device's contacts (name and number), asking for the contacts permission first. With
 * single selection a tap picks that contact; otherwise the ticked ones are picked with Done. The
 * host (a ContactSelectionListener) gets the picked contacts.
 */
class SelectContactsFragment : Fragment() {

    interface ContactSelectionListener {
        fun onContactsSelected(selectedContacts: ArrayList<ContactModel>)
    }

    private var binding: FragmentSelectContactsBinding? = null

    /**
     * Registered as a field because the result launcher must be registered before the fragment is
     * created, not in a later callback.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> if (granted) showContacts() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentSelectContactsBinding.inflate(inflater, container, false)
        this.binding = binding
        val single = requireArguments().getBoolean(ARG_SINGLE)
        binding.btnDone.visibility = if (single) View.GONE else View.VISIBLE
        binding.btnDone.setOnClickListener {
            val picked = ArrayList<ContactModel>()
            // Every child is taken to be a CheckBox with a ContactModel tag, as showContacts adds
            // nothing else.
            for (i in 0 until binding.contactsLayout.childCount) {
                val box = binding.contactsLayout.getChildAt(i) as CheckBox
                if (box.isChecked) picked.add(box.tag as ContactModel)
            }
            (activity as? ContactSelectionListener)?.onContactsSelected(picked)
        }
        // With the permission already held, no prompt is shown and the list is filled straight
        // away.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            showContacts()
        } else {
            permissionLauncher.launch(Manifest.permission.READ_CONTACTS)
        }
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    private fun showContacts() {
        // The permission result can arrive after the view is gone, when binding is null; then
        // nothing is drawn.
        val binding = binding ?: return
        val single = requireArguments().getBoolean(ARG_SINGLE)
        // Clearing first keeps a second call from adding every contact twice.
        binding.contactsLayout.removeAllViews()
        val contacts = readContacts()
        binding.tvEmpty.visibility = if (contacts.isEmpty()) View.VISIBLE else View.GONE
        for (contact in contacts) {
            val box = CheckBox(requireContext())
            box.text = contact.name + "\n" + contact.mobile
            box.tag = contact
            // In single mode the tap still toggles the box, but only that one contact is reported,
            // whatever else is ticked.
            if (single) {
                box.setOnClickListener { (activity as? ContactSelectionListener)?.onContactsSelected(arrayListOf(contact)) }
            }
            binding.contactsLayout.addView(box)
        }
    }

    /** The contacts' phone numbers, by name. */
    private fun readContacts(): List<ContactModel> {
        val contacts = ArrayList<ContactModel>()
        // One row per phone number, sorted by display name, so a contact with two numbers appears
        // twice; a null cursor leaves the list empty.
        requireContext().contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER),
            null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC"
        )?.use { cursor ->
            while (cursor.moveToNext()) contacts.add(ContactModel(cursor.getString(0), cursor.getString(1)))
        }
        return contacts
    }

    companion object {
        private const val ARG_SINGLE = "arg_single_selection"

        /** singleSelection: a tap picks one contact; false: any number are ticked, then Done. */
        fun newInstance(singleSelection: Boolean): SelectContactsFragment {
            val fragment = SelectContactsFragment()
            fragment.arguments = Bundle().apply { putBoolean(ARG_SINGLE, singleSelection) }
            return fragment
        }
    }
}

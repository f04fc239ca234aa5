/*
 * Saves the contacts picked in a multi-select contact picker as caretakers, one at a time.
 * onCreate opens the picker, and onActivityResult queues the returned contacts in pending and
 * starts the chain through onCaretakerSaved. Each onCaretakerSaved call asks the presenter to save
 * the next queued contact under the kind held in type. When the queue is empty the screen closes
 * with RESULT_OK; a cancelled or empty pick closes it at once.
 */
package co.valmera.app.ui.tutor.batchdetails.students.addstudent.addfromcontacts;

import android.content.Intent;
import android.os.Bundle;

import co.valmera.app.data.model.contact.ContactModel;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.common.pickcontact.PickContactActivity;
import co.valmera.app.ui.tutor.batchdetails.settings.coownerdetails.CownerDetailsPresenter;
import co.valmera.app.ui.tutor.batchdetails.settings.coownerdetails.CownerDetailsView;

import java.util.ArrayList;

import javax.inject.Inject;

/**
 * Adds people from the address book: with PARAM_ADD_PAYMENT_CARETAKER_FROM_CONTACTS (or
 * PARAM_ADD_ENQUIRY_CARETAKER_FROM_CONTACTS) the contacts picked become caretakers of the fees (or
 * enquiries). It opens the contact picker and closes once the picked ones are added.
 */
public class AddStudentFromContactsActivity extends BaseActivity implements CownerDetailsView {

    /**
     * Tags the picker's result so that onActivityResult ignores results from other requests.
     */
    private static final int REQUEST_PICK = 436;

    @Inject
    public CownerDetailsPresenter<CownerDetailsView> presenter;

    private final ArrayList<ContactModel> pending = new ArrayList<>();
    private String type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivityComponent().inject(this);
        presenter.onAttach(this);
        // Any value of the enquiry extra counts; without that extra every contact is saved under
        // "FEES".
        type = getIntent().hasExtra("PARAM_ADD_ENQUIRY_CARETAKER_FROM_CONTACTS") ? "ENQUIRIES" : "FEES";
        // Runs only on a fresh start, so recreating the activity does not open the picker a second
        // time.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(this, PickContactActivity.class)
                    .putExtra("param_is_select_multi", true), REQUEST_PICK);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK) return;
        ArrayList<ContactModel> contacts = data == null ? null : data.getParcelableArrayListExtra("param_selected_contacts");
        if (resultCode != RESULT_OK || contacts == null || contacts.isEmpty()) {
            // Finishing without setResult leaves the caller with the default RESULT_CANCELED.
            finish();
            return;
        }
        pending.addAll(contacts);
        onCaretakerSaved();
    }

    /** Adds the next picked contact; closes with RESULT_OK when none is left. */
    @Override
    public void onCaretakerSaved() {
        if (pending.isEmpty()) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        // Taking index 0 saves contacts in the order picked. For example, with three contacts
        // picked, three calls save one each and the fourth call finds the queue empty and closes
        // the screen.
        ContactModel contact = pending.remove(0);
        presenter.saveCaretaker(-1, type, contact.name, contact.getMobile(), 1);
    }

    @Override
    public void onDestroy() {
        if (presenter != null) presenter.onDetach();
        super.onDestroy();
    }
}

/*
 * Edits an enquiry's name, mobile, subject, source and notes. onCreate finishes at once when no
 * enquiry is given. Otherwise it fills the five fields and disables them and the save button
 * unless the caller allows editing, then injects and attaches the presenter. save trims the fields
 * into the same Enquiry and hands it to the presenter, whose onEnquiryUpdated returns the
 * backend's copy with RESULT_OK.
 */
package co.valmera.app.ui.tutor.enquiry.edit

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import co.valmera.app.R
import co.valmera.app.data.model.enquiry.Enquiry
import co.valmera.app.ui.base.BaseActivity
import databinding.ActivityEditEnquiryBinding
import javax.inject.Inject

/**
 * Edits the enquiry given as "param_enquiry" (name, mobile, course, source, notes); "PARAM_IS_EDITABLE"
 * false shows it read only. Saved, it returns the enquiry as the backend keeps it ("param_enquiry").
 */
class EditEnquiryActivity : BaseActivity(), EditEnquiryView {

    @Inject
    lateinit var presenter: EditEnquiryPresenter<EditEnquiryView>

    private lateinit var binding: ActivityEditEnquiryBinding
    /**
     * Set only after the null check. save cannot run before then, because its click handler is
     * added later.
     */
    private lateinit var enquiry: Enquiry

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEditEnquiryBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val given = intent.getParcelableExtra<Enquiry>("param_enquiry")
        if (given == null) {
            showToast(getString(R.string.enquiry_display_error))
            finish()
            return
        }
        enquiry = given
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(R.string.edit_enquiry)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.etName.setText(enquiry.name)
        binding.etMobile.setText(enquiry.mobile)
        binding.etSubject.setText(enquiry.subject)
        binding.etSource.setText(enquiry.source)
        binding.etNotes.setText(enquiry.notes)
        // Defaults to read-only when the caller sends no flag.
        val editable = intent.getBooleanExtra("PARAM_IS_EDITABLE", false)
        listOf(binding.etName, binding.etMobile, binding.etSubject, binding.etSource, binding.etNotes).forEach { it.isEnabled = editable }
        binding.btnSave.isEnabled = editable
        // This comes after the early return, so onDestroy must check isInitialized.
        activityComponent.inject(this)
        presenter.onAttach(this)
        binding.btnSave.setOnClickListener { save() }
    }

    private fun save() {
        // A name of only spaces counts as empty, and nothing is sent. The other fields may be
        // empty.
        if (binding.etName.text.toString().trim().isEmpty()) {
            showToast(getString(R.string.enter_enquiry_name))
            return
        }
        // Edits are written into the given enquiry before the request, so they stay on it even if
        // saving fails.
        enquiry.name = binding.etName.text.toString().trim()
        enquiry.mobile = binding.etMobile.text.toString().trim()
        enquiry.subject = binding.etSubject.text.toString().trim()
        enquiry.source = binding.etSource.text.toString().trim()
        enquiry.notes = binding.etNotes.text.toString().trim()
        presenter.updateEnquiry(enquiry)
    }

    override fun onEnquiryUpdated(enquiry: Enquiry) {
        // Returns the enquiry the presenter parsed from the response, not the locally edited one.
        setResult(RESULT_OK, Intent().putExtra("param_enquiry", enquiry))
        finish()
    }

    override fun onDestroy() {
        if (::presenter.isInitialized) presenter.onDetach()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}

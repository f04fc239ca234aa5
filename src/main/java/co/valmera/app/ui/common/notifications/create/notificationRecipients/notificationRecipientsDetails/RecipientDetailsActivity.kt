/*
 * Lets the user pick batches or courses for a notification. onCreate injects and attaches the
 * presenter, reads the type, and asks for the recipients. onRecipientsLoaded picks the course or
 * batch list, ticks the preselected ones, and hands that same list to the adapter. Row ticks,
 * select-all and returnResult all read and write the isSelected flags of these shared objects, so
 * the result reflects whatever was ticked last.
 */
package co.valmera.app.ui.common.notifications.create.notificationRecipients.notificationRecipientsDetails

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.R
import co.valmera.app.data.model.notifications.NotificationRecipientsModel
import co.valmera.app.data.model.notifications.RecipientModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.notifications.create.notificationRecipients.RecipientsAdapter
import databinding.ActivityRecipientDetailsBinding
import recipients.NotificationRecipientsPresenter
import recipients.NotificationRecipientsView
import javax.inject.Inject

/**
 * Every batch or course (PARAM_RECIPIENT_TYPE) a notification can go to, with the ones in
 * PARAM_SELECTED_ARRAY ticked and a "select all"; Done returns the ticked and unticked ones and
 * whether all were picked (PARAM_ALL_SELECTED, 1 or 0).
 */
class RecipientDetailsActivity : BaseActivity(), NotificationRecipientsView {

    @Inject
    lateinit var presenter: NotificationRecipientsPresenter<NotificationRecipientsView>

    private lateinit var binding: ActivityRecipientDetailsBinding
    private var recipients: ArrayList<RecipientModel> = ArrayList()
    /**
     * Null when the extra is missing. Any value other than "course" is treated as batches, both
     * for the title and for the list that is picked.
     */
    private var type: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRecipientDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Must come before presenter.onAttach below, since presenter is a lateinit field that this
        // injection fills.
        activityComponent.inject(this)
        presenter.onAttach(this)
        type = intent.getStringExtra(PARAM_RECIPIENT_TYPE)
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        binding.toolbar.title = getString(if (type == TYPE_COURSE) R.string.courses else R.string.batches)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.btnDone.setOnClickListener { returnResult() }
        presenter.fetchNotificationRecipients()
    }

    /**
     * The presenter is detached before super.onDestroy, so no late response reaches a destroyed
     * view.
     */
    override fun onDestroy() {
        presenter.onDetach()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up acts as back without setResult, so the caller gets RESULT_CANCELED and no lists.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRecipientsLoaded(responseModel: NotificationRecipientsModel) {
        val data = responseModel.data?.responseData
        // A missing response or list leaves an empty list, so the screen shows no rows and returns
        // empty lists.
        recipients = (if (type == TYPE_COURSE) data?.courseData else data?.batchData) ?: ArrayList()
        // Preselection compares values, so the caller's recipients need not be the same objects. A
        // missing extra ticks nothing.
        val selected = intent.getParcelableArrayListExtra<RecipientModel>(PARAM_SELECTED_ARRAY)?.map { it.value }?.toSet() ?: emptySet()
        recipients.forEach { it.isSelected = it.value in selected }
        val adapter = RecipientsAdapter(this, recipients, object : RecipientsAdapter.OnRecipientSelectedListener {
            override fun onRecipientSelected(recipient: RecipientModel, value: Boolean) {
                // The select-all listener is removed while its box is synced, so the sync does not
                // run selectAll and overwrite every tick. Example: unticking one of three ticked
                // rows unticks select-all but leaves the other two rows ticked.
                binding.cbSelectAll.setOnCheckedChangeListener(null)
                binding.cbSelectAll.isChecked = recipients.all { it.isSelected }
                binding.cbSelectAll.setOnCheckedChangeListener { _, checked -> selectAll(checked) }
            }
        })
        binding.rvRecipients.layoutManager = LinearLayoutManager(this)
        binding.rvRecipients.adapter = adapter
        // all() is true on an empty list, so the isNotEmpty check keeps select-all unticked when
        // there are no recipients.
        binding.cbSelectAll.isChecked = recipients.isNotEmpty() && recipients.all { it.isSelected }
        binding.cbSelectAll.setOnCheckedChangeListener { _, checked -> selectAll(checked) }
    }

    /**
     * Rebinding every row sets each box with its listener cleared, so no per-row callback fires
     * while select-all changes all flags.
     */
    private fun selectAll(checked: Boolean) {
        recipients.forEach { it.isSelected = checked }
        binding.rvRecipients.adapter?.notifyDataSetChanged()
    }

    private fun returnResult() {
        val result = Intent()
        result.putExtra(PARAM_RECIPIENT_TYPE, type)
        // The selected and unselected extras split the list between them, so every recipient
        // appears in exactly one of the two.
        result.putParcelableArrayListExtra(PARAM_SELECTED_ARRAY, ArrayList(recipients.filter { it.isSelected }))
        result.putParcelableArrayListExtra(PARAM_UNSELECTED_ARRAY, ArrayList(recipients.filter { !it.isSelected }))
        // The value is 1 only when there are rows and every one is ticked. Two of three ticked
        // gives 0, and an empty list gives 0.
        result.putExtra(PARAM_ALL_SELECTED, if (recipients.isNotEmpty() && recipients.all { it.isSelected }) 1 else 0)
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    companion object {
        private const val PARAM_SELECTED_ARRAY = "PARAM_SELECTED_ARRAY"
        private const val PARAM_UNSELECTED_ARRAY = "PARAM_UNSELECTED_ARRAY"
        private const val PARAM_ALL_SELECTED = "PARAM_ALL_SELECTED"
        private const val PARAM_RECIPIENT_TYPE = "PARAM_RECIPIENT_TYPE"
        private const val TYPE_COURSE = "course"
    }
}

/*
 * Shows an enquiry's history list. Without an enquiry, onCreate shows an error and finishes before
 * the toolbar, injection or presenter are set up. Otherwise it attaches the presenter and asks it
 * for the history by the enquiry's id. The presenter then calls onHistoryLoaded, which shows the
 * entries in a new HistoryAdapter, or the empty text when there are none.
 */
package co.valmera.app.ui.tutor.enquiry.details.history

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.enquiry.Enquiry
import co.valmera.app.data.model.enquiry.EnquiryHistory
import co.valmera.app.ui.base.BaseActivity
import databinding.ActivityEnquiryHistoryBinding
import javax.inject.Inject

/** The history of the enquiry given as "param_enquiry": what was done on it, newest first. */
class EnquiryHistoryActivity : BaseActivity(), EnquiryHistoryView {

    @Inject
    lateinit var presenter: EnquiryHistoryPresenter<EnquiryHistoryView>

    private lateinit var binding: ActivityEnquiryHistoryBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEnquiryHistoryBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val enquiry = intent.getParcelableExtra<Enquiry>("param_enquiry")
        // Without an enquiry there is no id to fetch by. Returning early leaves presenter
        // uninitialised.
        if (enquiry == null) {
            showToast(getString(R.string.enquiry_display_error))
            finish()
            return
        }
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(R.string.enquiry_history)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.rvHistory.layoutManager = LinearLayoutManager(this)
        // Injection follows the enquiry check, which is why onDestroy checks isInitialized.
        activityComponent.inject(this)
        presenter.onAttach(this)
        presenter.fetchHistory(enquiry.id)
    }

    override fun onDestroy() {
        if (::presenter.isInitialized) presenter.onDetach()
        super.onDestroy()
    }

    override fun onHistoryLoaded(history: ArrayList<EnquiryHistory>) {
        // The empty text and the list are set on every load, and entries are shown in the order
        // received.
        binding.tvEmpty.visibility = if (history.isEmpty()) View.VISIBLE else View.GONE
        binding.rvHistory.adapter = HistoryAdapter(history)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * A read-only adapter over the loaded entries, showing title, message text and creation time.
     */
    private class HistoryAdapter(private val history: List<EnquiryHistory>) : RecyclerView.Adapter<HistoryAdapter.Holder>() {
        class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val title: TextView = view.findViewById(R.id.tv_title)!!
            val message: TextView = view.findViewById(R.id.tv_message)!!
            val time: TextView = view.findViewById(R.id.tv_time)!!
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_enquiry_history, parent, false))

        override fun getItemCount() = history.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.title.text = history[position].title
            holder.message.text = history[position].messageText
            // createdAt is shown as received, with no formatting.
            holder.time.text = history[position].createdAt
        }
    }
}

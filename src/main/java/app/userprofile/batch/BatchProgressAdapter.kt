package app.userprofile.batch

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.studentprofile.batch.BatchProgressModel

/**
 * The selectable flag is handed unchanged to every view holder this adapter creates.
 */
class BatchProgressAdapter(private val selectable: Boolean) :
    RecyclerView.Adapter<BatchProgressViewHolder>() {
    private var items = ArrayList<BatchProgressModel>(0)

    private var callback: BatchActionCallback? = null

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Copies the given rows into the adapter's own list, so later edits to the caller's list show
     * only after another setItems call, then redraws every row.
     */
    fun setItems(items: ArrayList<BatchProgressModel>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: BatchProgressViewHolder, position: Int) {
        // The callback is null until setCallback runs, and rows already bound keep the callback
        // they were given until they are rebound.
        holder.bind(items[position], callback)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BatchProgressViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val batchView = inflater.inflate(R.layout.layout_user_profile_batch_item, parent, false)
        return BatchProgressViewHolder(batchView, selectable)
    }

    /**
     * Affects only rows bound after this call.
     */
    fun setCallback(callback: BatchActionCallback) {
        this.callback = callback
    }

    interface BatchActionCallback {
        fun onResult(success: Boolean, message: String)
        fun onAction(type: Int, label: String, count: Int, value: String)
    }
}

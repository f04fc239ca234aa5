/*
 * Each ViewHolder remembers the TextWatcher from its last bind. Binding removes that watcher
 * before setting the text, and then adds a new one tied to the new item. Without this, a recycled
 * row would write the text of one item into another, and setText itself would report a change to
 * the listener. Typed text is written straight into the shared items list.
 */
package editprofile

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.studentprofile.info.InfoItemModel
import databinding.ItemInfoRowBinding
import utils.InfoRowKeys

/**
 * The rows of an info section being edited: each its label and value, typed in where the row is
 * editable; a file row opens its file when tapped and can be removed. Each change goes to the
 * listener; the reason-of-change row's text is also kept for getReasonOfChange.
 */
class InfoItemAdapter(
    private val items: ArrayList<InfoItemModel>,
    private val context: Context,
    private val listener: InfoSectionListener
) : RecyclerView.Adapter<InfoItemAdapter.ViewHolder>() {

    private var reasonOfChange: String? = null

    fun getReasonOfChange(): String? = reasonOfChange

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemInfoRowBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val binding = holder.binding
        binding.tvLabel.text = item.subSectionName
        // Removing the old watcher first keeps setText from firing it on the item this row showed
        // before.
        holder.watcher?.let { binding.etValue.removeTextChangedListener(it) }
        binding.etValue.setText(item.value)
        val isFile = item.type == InfoRowKeys.FieldType.FILE.value
        // A file row is never typed into. isValueEditable must be exactly true, so null counts as
        // not editable.
        binding.etValue.isEnabled = item.isValueEditable == true && !isFile
        // Example: an editable file row with a value shows the remove button, but the same row
        // with an empty value hides it.
        binding.btnRemove.visibility = if (isFile && !item.value.isNullOrEmpty() && item.isValueEditable == true) View.VISIBLE else View.GONE
        // The position is read at tap time, so it stays right after rows above are added or
        // removed.
        binding.btnRemove.setOnClickListener { listener.onFileRemoved(holder.bindingAdapterPosition) }
        binding.tvLabel.setOnClickListener { if (isFile) listener.onUploadClicked(item) }
        holder.watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                item.value = s?.toString()
                // reasonOfChange changes only when that row is typed in, not when it is bound, so
                // it stays null until the user edits the row.
                if (item.key.equals("reason_of_change", true)) reasonOfChange = item.value
                // shouldNotify is false, so the row the user is typing in is not redrawn mid-edit.
                listener.onItemChanged(holder.bindingAdapterPosition, item, false)
            }
        }
        binding.etValue.addTextChangedListener(holder.watcher)
    }

    class ViewHolder(val binding: ItemInfoRowBinding) : RecyclerView.ViewHolder(binding.root) {
        var watcher: TextWatcher? = null
    }
}

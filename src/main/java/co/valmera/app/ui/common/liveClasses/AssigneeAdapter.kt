/*
 * Shows a list of assignees where exactly one row at a time carries a check mark, tracked by a
 * single selected position that starts on the first row. Tapping a different row moves that
 * position, rebinds every row so the old check clears and the new one shows, and then reports the
 * tapped assignee to the listener. Callers can append more assignees and look up a row's position
 * by user id, for example to feed setSelectedPosition.
 */
package co.valmera.app.ui.common.liveClasses

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.liveClasses.AssigneeData
import extensions.ViewUtils
import databinding.ItemAssigneeBinding

class AssigneeAdapter(private val assigneeDataList: ArrayList<AssigneeData>, private val assigneeLiveClassListener:AssigneeClickListener) :
    RecyclerView.Adapter<AssigneeAdapter.AssigneeViewHolder>() {

    /**
     * Index of the checked row; starting at 0 means the first row is checked before any tap.
     */
    private var selectedPosition: Int=0

    inner class AssigneeViewHolder(val itemAssigneeBinding: ItemAssigneeBinding) : RecyclerView.ViewHolder(itemAssigneeBinding.root) {

        private fun onItemClick(assigneeData: AssigneeData, view: View) {
            // A tap on the row that is already checked does nothing, so the listener is not told
            // twice about the same assignee.
            if(selectedPosition== absoluteAdapterPosition){
                return
            }
            selectedPosition= absoluteAdapterPosition
            // Rebinding every row is what clears the check on the previously selected row, because
            // each bind compares its own position with selectedPosition.
            notifyItemRangeChanged(0,assigneeDataList.size)
            assigneeLiveClassListener.onAssigneeSelected(assigneeData)
        }

        fun bind(assigneeData: AssigneeData){
            itemAssigneeBinding.tvName.text=assigneeData.name
            itemAssigneeBinding.ivCheck.visibility= ViewUtils.toVisibility(absoluteAdapterPosition==selectedPosition)
            itemAssigneeBinding.layoutItem.setOnClickListener { onItemClick(assigneeData,it) }
        }
    }

    /**
     * Only stores the index; rows already on screen keep their old check until they are bound
     * again.
     */
    fun setSelectedPosition(position: Int){
        selectedPosition=position
    }

    fun appendAssignees(appendAssignees:ArrayList<AssigneeData>?){
        if(appendAssignees==null) return
        val start=assigneeDataList.size
        assigneeDataList.addAll(appendAssignees)
        // The appended rows are announced as inserted at the old end of the list.
        notifyItemRangeInserted(start,appendAssignees.size)
    }

    // Falls back to the first position when no assignee has the given id.
    fun getAssigneePosition(assigneeId:Int?):Int{
        // Returns the first matching index, e.g. ids [5, 9, 9] with assigneeId 9 give 1; a null id
        // or no match gives 0.
        assigneeDataList.forEachIndexed { index, assignee ->
            if(assigneeId==assignee.userId){
                return index
            }
        }
        return 0
    }

    override fun getItemCount(): Int = assigneeDataList.size


    override fun onBindViewHolder(holder: AssigneeViewHolder, position: Int) {
        holder.bind(assigneeDataList[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AssigneeViewHolder {
        val binding = ItemAssigneeBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return AssigneeViewHolder(binding)
    }

    interface AssigneeClickListener{
        fun onAssigneeSelected(assigneeData: AssigneeData)
    }

}

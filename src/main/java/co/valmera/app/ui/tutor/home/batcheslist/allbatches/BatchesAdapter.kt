/*
 * Shows a list of batches as cards, each with its name, an optional label, up to three student
 * avatars and a student count, and reports card taps to an optional listener. onBindViewHolder
 * fills one card from the batch at that position and hands the avatar row to showStudentAvatars.
 * updateBatches is the way to change the list: it either replaces or appends to the shared batches
 * list and then redraws every row.
 */
package co.valmera.app.ui.tutor.home.batcheslist.allbatches

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import co.valmera.app.R
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.batchV2.BatchesListingModel.BatchNew

import utils.ViewUtils

import utils.ImageLoader

import databinding.ItemBatchBinding

/**
 * batches is the list the adapter reads from on every bind, so it is changed only through
 * updateBatches, which also notifies the view. listener may be null, in which case taps do
 * nothing.
 */
class BatchesAdapter(var batches: ArrayList<BatchNew>,
                     var listener: OnBatchClickListener?) : RecyclerView.Adapter<BatchesAdapter.BatchViewHolder>() {

    interface OnBatchClickListener {
        fun onBatchClick(batch: BatchNew)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BatchViewHolder {
        val binding = ItemBatchBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return BatchViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return batches.size
    }

    override fun onBindViewHolder(holder: BatchViewHolder, position: Int) {
        val batch = batches[position]

        // Visibility is set on every bind, because a recycled holder keeps whatever state the
        // previous row left on it.
        holder.binding.container.visibility = View.VISIBLE

        holder.binding.nameText.text = batch.name

        if(!TextUtils.isEmpty(batch.labelDesc)){
            holder.binding.labelText.visibility = View.VISIBLE
            holder.binding.labelText.text = batch.labelDesc
        }
        else{
            holder.binding.labelText.visibility = View.GONE
        }

        // The count text shows batch.currentStudentsCount, not the size of students. It appears
        // only when the students list is non-empty, so a batch with a count but no listed students
        // shows neither avatars nor count.
        val studentList = batch.students
        showStudentAvatars(studentList, holder)
        if(!studentList.isNullOrEmpty()){
            holder.binding.studentCountText.text = holder.itemView.context.getString(R.string.x_students, batch.currentStudentsCount)
            holder.binding.studentCountText.visibility = View.VISIBLE
        }
        else{
            holder.binding.studentCountText.visibility = View.GONE
        }

        // Both extra views are hidden on every bind, whatever row the holder showed before.
        holder.binding.extraView1.visibility = View.GONE
        holder.binding.extraView2.visibility = View.GONE

        val isLast = position == batches.size - 1
        holder.binding.divider.root.setVisibility(ViewUtils.toVisibility(isLast))

        // The lambda captures this row's batch, so a tap reports the batch bound here, not one
        // looked up by position later.
        holder.binding.batchCard.setOnClickListener {
            listener?.onBatchClick(batch)
        }
    }

    /**
     * Fills avatar slots in order and stops at the first missing or null entry. For example, two
     * students fill avatar1 and avatar2 and hide avatar3. A list whose second entry is null hides
     * avatar2 and avatar3 even if a third student exists. Students after the third are not shown.
     */
    fun showStudentAvatars(studentList: ArrayList<StudentBaseModel>?, holder: BatchViewHolder) {
        if (studentList.isNullOrEmpty()) {
            holder.binding.avatar1.visibility = View.GONE
            holder.binding.avatar2.visibility = View.GONE
            holder.binding.avatar3.visibility = View.GONE
        }
        else{
            studentList[0].apply {
                ImageLoader.load(holder.binding.avatar1, this.imageUrl, this.name)
                holder.binding.avatar1.visibility = View.VISIBLE
            }

            if (studentList.size < 2 || studentList[1] == null) {
                holder.binding.avatar2.visibility = View.GONE
                holder.binding.avatar3.visibility = View.GONE
            }
            else{
                studentList[1].apply {
                    ImageLoader.load(holder.binding.avatar2, this.imageUrl, this.name)
                    holder.binding.avatar2.visibility = View.VISIBLE
                }

                if (studentList.size < 3 || studentList[2] == null)
                    holder.binding.avatar3.visibility = View.GONE
                else{
                    studentList[2].apply {
                        ImageLoader.load(holder.binding.avatar3, this.imageUrl, this.name)
                        holder.binding.avatar3.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * With reset true, the current items are cleared and the new ones added, so a null argument
     * leaves an empty list. With reset false, the new items are appended after the existing ones.
     * Either way, notifyDataSetChanged rebinds every row.
     */
    fun updateBatches(batches: ArrayList<BatchNew>?, reset: Boolean) {
        if (reset) {
            this.batches.clear()
            batches?.let { this.batches.addAll(it) }
        } else {
            if (this.batches == null) {
                this.batches = arrayListOf()
            }
            batches?.let { this.batches.addAll(it) }
        }
        notifyDataSetChanged()
    }

    inner class BatchViewHolder(val binding: ItemBatchBinding) : RecyclerView.ViewHolder(binding.root)
}

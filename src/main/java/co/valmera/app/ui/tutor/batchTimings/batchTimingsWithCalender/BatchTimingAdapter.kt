package co.valmera.app.ui.tutor.batchTimings.batchTimingsWithCalender

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.batch.overview.Timing
import databinding.ItemBatchTimingBinding
import pi.DateFormatter

/** The classes of the selected day: the class's subject or name, its time and faculty, and its options (edit, remove). */
class BatchTimingAdapter(private val timings: ArrayList<Timing>, private val listener: TimingActionListener) :
    RecyclerView.Adapter<BatchTimingAdapter.TimingViewHolder>() {

    interface TimingActionListener {
        fun onTimingOptionsClick(adapterPosition: Int, timing: Timing)
    }

    class TimingViewHolder(val binding: ItemBatchTimingBinding) : RecyclerView.ViewHolder(binding.root)

    /** Replaces the rows (shouldClear) or appends a page. */
    fun updateTimings(newTimings: ArrayList<Timing>, shouldClear: Boolean) {
        if (shouldClear) timings.clear()
        timings.addAll(newTimings)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimingViewHolder =
        TimingViewHolder(ItemBatchTimingBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = timings.size

    override fun onBindViewHolder(holder: TimingViewHolder, position: Int) {
        val timing = timings[position]
        holder.binding.tvTimingTitle.text = timing.className ?: timing.subjectName
        holder.binding.tvTimingTime.text = "${DateFormatter.formatTime(timing.start)} - ${DateFormatter.formatTime(timing.end)}"
        holder.binding.tvTimingFaculty.text = timing.facultyName
        holder.binding.tvTimingFaculty.visibility = if (timing.facultyName.isNullOrEmpty()) View.GONE else View.VISIBLE
        holder.binding.ivTimingOptions.setOnClickListener {
            val index = holder.adapterPosition
            if (index != RecyclerView.NO_POSITION) listener.onTimingOptionsClick(index, timings[index])
        }
    }
}

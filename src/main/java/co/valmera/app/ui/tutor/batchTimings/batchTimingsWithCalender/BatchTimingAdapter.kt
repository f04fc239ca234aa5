package co.valmera.app.ui.tutor.batchTimings.batchTimingsWithCalender

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.batch.overview.Timing
import databinding.ItemBatchTimingBinding
import helpers.DateFormatter

/**
 * The classes of the selected day: the class's subject or name, its time and faculty, and its options (edit, remove).
 * The batch's list of classes (showDay) puts each class's day (a one-time class's date) before its time; without a
 * listener (a read-only list) there are no options.
 */
class BatchTimingAdapter(private val timings: ArrayList<Timing>, private val listener: TimingActionListener?, private val showDay: Boolean = false) :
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
        holder.binding.tvTimingTime.text = timingText(holder.itemView.context, timing, showDay)
        holder.binding.ivTimingOptions.visibility = if (listener == null) View.GONE else View.VISIBLE
        holder.binding.tvTimingFaculty.text = timing.facultyName
        holder.binding.tvTimingFaculty.visibility = if (timing.facultyName.isNullOrEmpty()) View.GONE else View.VISIBLE
        holder.binding.ivTimingOptions.setOnClickListener {
            val index = holder.adapterPosition
            if (index != RecyclerView.NO_POSITION) listener?.onTimingOptionsClick(index, timings[index])
        }
    }

    companion object {
        /** A weekly class's day, 0 Sunday to 6 Saturday. */
        val DAYS = intArrayOf(R.string.sunday, R.string.monday, R.string.tuesday, R.string.wednesday, R.string.thursday, R.string.friday, R.string.saturday)

        /** A class's time, after its day (a one-time class's date) when showDay is set and the day is known. */
        fun timingText(context: Context, timing: Timing, showDay: Boolean): String {
            val time = "${DateFormatter.formatTime(timing.start)} - ${DateFormatter.formatTime(timing.end)}"
            val day = if (timing.isOneTimeClass == 1) timing.date else DAYS.getOrNull(timing.day)?.let { context.getString(it) }
            return if (showDay && day != null) "$day, $time" else time
        }
    }
}

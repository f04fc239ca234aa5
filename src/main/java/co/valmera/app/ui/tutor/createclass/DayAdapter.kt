/*
 * Shows a list of DayV2 days, each with its name and the start and end of its first timing. Taps
 * on either time go to the DayListener together with the row's current position. updateDay lets a
 * changed day be put back at that position and redrawn.
 */
package co.valmera.app.ui.tutor.createclass

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.days.DayV2
import databinding.ItemCreateClassDayBinding
import helpers.DateFormatter

/** The picked days of a weekly class, each with its start and end time; tapping a time opens its picker. */
class DayAdapter(private var days: ArrayList<DayV2>, private val listener: DayListener) :
    RecyclerView.Adapter<DayAdapter.DayViewHolder>() {

    /** The create-class screen, which picks the days and the times. */
    interface DayListener {
        fun onDaySelected(dayOfWeek: Int, dayOfWeekStr: String?)
        /**
         * This adapter always passes timingIndex 0, with isStart true for the start time and false
         * for the end.
         */
        fun showTimePicker(day: DayV2, timingIndex: Int, position: Int, isStart: Boolean)
    }

    class DayViewHolder(val binding: ItemCreateClassDayBinding) : RecyclerView.ViewHolder(binding.root)

    fun getDayList(): ArrayList<DayV2> = days

    /**
     * Copies into a new list, so later changes to newDays are not shown, and redraws every row.
     */
    fun setDayList(newDays: Collection<DayV2>) {
        days = ArrayList(newDays)
        notifyDataSetChanged()
    }

    fun updateDay(day: DayV2, position: Int) {
        // Out-of-range positions, -1 included, are ignored. For example, position 3 with three
        // days changes nothing.
        if (position in days.indices) {
            days[position] = day
            notifyItemChanged(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DayViewHolder =
        DayViewHolder(ItemCreateClassDayBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = days.size

    override fun onBindViewHolder(holder: DayViewHolder, position: Int) {
        val day = days[position]
        // Only the first timing is shown. A day with no timings passes null to formatTime.
        val timing = day.timingList.firstOrNull()
        holder.binding.tvDayName.text = day.dayText
        holder.binding.tvDayStart.text = DateFormatter.formatTime(timing?.dayStartTime)
        holder.binding.tvDayEnd.text = DateFormatter.formatTime(timing?.dayEndTime)
        // adapterPosition is read at tap time, so it follows moves made since binding. It is -1
        // while the row is being removed, which updateDay then ignores.
        holder.binding.tvDayStart.setOnClickListener { listener.showTimePicker(day, 0, holder.adapterPosition, true) }
        holder.binding.tvDayEnd.setOnClickListener { listener.showTimePicker(day, 0, holder.adapterPosition, false) }
    }
}

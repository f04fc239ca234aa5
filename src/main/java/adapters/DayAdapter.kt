/*
 * Draws the timing calendar's days, each with its short name and day of month; the selected day
 * gets a filled circle and a white number. The selection lives in selectedPosition. A tap moves
 * the selection to that day, redraws every row and then passes the tapped index to the listener
 * set by setOnDayClickListener. setSelectedPosition moves the selection without calling the
 * listener. A null days list shows no rows.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.calendarview.VerticalDayModelSelected
import databinding.ItemCalendarDayBinding

/** The timings calendar's day strip: each day's short name and day of month; the selected one is marked. */
class DayAdapter(private val context: Context, val days: ArrayList<VerticalDayModelSelected>?) :
    RecyclerView.Adapter<DayAdapter.DayViewHolder>() {

    /**
     * -1 means no day is selected, so no row is marked until a position is set or a day is tapped.
     */
    private var selectedPosition = -1
    private var onDayClick: ((Int) -> Unit)? = null

    class DayViewHolder(val binding: ItemCalendarDayBinding) : RecyclerView.ViewHolder(binding.root)

    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        /**
         * Redraws every row because both the old and the new selected day must change how they
         * look.
         */
        notifyDataSetChanged()
    }

    fun setOnDayClickListener(listener: (Int) -> Unit) {
        onDayClick = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DayViewHolder =
        DayViewHolder(ItemCalendarDayBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun getItemCount(): Int = days?.size ?: 0

    override fun onBindViewHolder(holder: DayViewHolder, position: Int) {
        // Returns without binding when days is null; getItemCount gives 0 in that case.
        val day = days?.get(position) ?: return
        val selected = position == selectedPosition
        holder.binding.tvDayName.text = day.day
        holder.binding.tvDayNumber.text = day.dateOfMonth.toString()
        holder.binding.tvDayNumber.setBackgroundResource(if (selected) R.drawable.shape_circle_filled_white_blue else R.drawable.shape_circle_filled_white)
        holder.binding.tvDayNumber.setTextColor(ContextCompat.getColor(context, if (selected) R.color.white else R.color.color_DE000000))
        holder.itemView.setOnClickListener {
            // Reads the holder's position at tap time, because the position it was bound at can be
            // stale after the list changes. NO_POSITION means the row is not currently in the
            // adapter.
            val index = holder.adapterPosition
            if (index == RecyclerView.NO_POSITION) return@setOnClickListener
            // Marks the day before telling the listener, so the strip already shows the new
            // selection when the listener runs.
            setSelectedPosition(index)
            onDayClick?.invoke(index)
        }
    }
}

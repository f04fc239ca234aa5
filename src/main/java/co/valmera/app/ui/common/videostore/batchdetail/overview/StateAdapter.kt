/*
 * Shows the states as radio buttons and keeps one picked state. A tap records the new pick, tells
 * the listener and redraws every row, so only the new pick stays checked.
 */
package co.valmera.app.ui.common.videostore.batchdetail.overview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.overview.GetOverviewModel

/** The states of the state picker sheet (the buyer's state, for tax); the picked one is checked. */
class StateAdapter(
    private val states: ArrayList<GetOverviewModel.States>,
    private val allStates: ArrayList<GetOverviewModel.States>,
    private var selected: GetOverviewModel.States,
    private val listener: OnStateSelectedListener
) : RecyclerView.Adapter<StateAdapter.Holder>() {

    interface OnStateSelectedListener {
        fun onStateSelected(countryResponse: GetOverviewModel.States)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val state: RadioButton = view.findViewById(R.id.rb_state)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_state, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val state = states[position]
        holder.state.text = state.name
        // A row is checked only when both key and name match the picked state, so two states that
        // share a key but not a name stay apart.
        holder.state.isChecked = state.key == selected.key && state.name == selected.name
        holder.state.setOnClickListener {
            selected = state
            listener.onStateSelected(state)
            // A full redraw is needed because the row of the old pick, wherever it is, has to be
            // unchecked.
            notifyDataSetChanged()
        }
    }

    override fun getItemCount() = states.size
}

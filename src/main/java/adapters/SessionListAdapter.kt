/*
 * Shows the timing strings it was built with, one text row each, in list order. It keeps the given
 * list and has no method to replace it.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R

/** The session info dialog's timings, one row each. */
class SessionListAdapter(private val sessions: ArrayList<String>) : RecyclerView.Adapter<SessionListAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The !! throws when the holder is created if the row layout lacks this id, instead of
         * failing later at bind.
         */
        val timing: TextView = view.findViewById(R.id.tv_session_timing)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_session_timing, parent, false))

    override fun getItemCount(): Int = sessions.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.timing.text = sessions[position]
    }
}

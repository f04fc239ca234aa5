/*
 * Keeps its own copy of the share links, adding a MOREAPPS entry when the given list lacks one,
 * and binds each link to a row labelled with its type. Tapping a row passes that link object to
 * the ShareListener given at construction.
 */
package shareoptions

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.overview.GetOverviewModel

/** The apps a course's link is shared to (the share sheet's icons); a tap hands the link to the listener. */
class ShareCourseAdapter(private val listener: ShareListener) : RecyclerView.Adapter<ShareCourseAdapter.Holder>() {

    interface ShareListener {
        fun onShareLinkClicked(linkModel: GetOverviewModel.Links)
    }

    private val links = ArrayList<GetOverviewModel.Links>()

    /** The share targets; "more apps" shares the text given. */
    fun setData(links: ArrayList<GetOverviewModel.Links>, moreAppsText: String?) {
        // The links are copied, so later changes to the caller's list show only when setData runs
        // again.
        this.links.clear()
        this.links.addAll(links)
        // The check runs on the given list: [A, MOREAPPS] stays two items, while [A] becomes [A,
        // MOREAPPS], whose shareText is moreAppsText (possibly null).
        if (links.none { it.type == "MOREAPPS" }) {
            this.links.add(GetOverviewModel.Links().apply { type = "MOREAPPS"; shareText = moreAppsText })
        }
        notifyDataSetChanged()
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_share_app)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_share_app, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val link = links[position]
        // The label is the raw type string.
        holder.name.text = link.type
        holder.itemView.setOnClickListener { listener.onShareLinkClicked(link) }
    }

    override fun getItemCount() = links.size
}

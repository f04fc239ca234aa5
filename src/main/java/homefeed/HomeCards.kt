package homefeed

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import databinding.ItemHomeCardBinding

/** Shows a home tab's cards (a title and a line under it) in its list, or its name when it has none. */
object HomeCards {

    /** Adds a card to the list; a card with a click action opens something when tapped. */
    @JvmStatic
    fun add(container: LinearLayout, title: String?, subtitle: String?, onClick: (() -> Unit)? = null) {
        val card = ItemHomeCardBinding.inflate(LayoutInflater.from(container.context), container, false)
        card.tvTitle.text = title
        card.tvSubtitle.text = subtitle
        card.tvSubtitle.visibility = if (subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE
        onClick?.let { action -> card.root.setOnClickListener { action() } }
        container.addView(card.root)
    }

    /** Shows the name in place of the list when the list is empty, and hides it otherwise. */
    @JvmStatic
    fun showNameIfEmpty(container: LinearLayout, nameView: TextView, name: String) {
        val empty = container.childCount == 0
        nameView.text = name
        nameView.visibility = if (empty) View.VISIBLE else View.GONE
    }
}

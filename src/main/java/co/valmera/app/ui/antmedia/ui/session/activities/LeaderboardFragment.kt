/*
 * Shows the leaderboard of the LiveSessionActivity hosting it in a single TextView, one "rank.
 * name: score" line per entry, and can hide itself through its parent fragment manager.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment

/** The session's leaderboard over the player: the ranks the session holds, a line each. */
class LeaderboardFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(requireContext()).apply {
            // Another host activity, or no list, leaves the text empty.
            text = (activity as? LiveSessionActivity)?.mLiveSessionViewModel?.leaderboardList.orEmpty()
                .joinToString("\n") { "${it.rank}. ${it.name}: ${it.score}" }
        }

    fun hide() {
        // commitAllowingStateLoss lets hide run after the state is saved without throwing.
        parentFragmentManager.beginTransaction().hide(this).commitAllowingStateLoss()
    }
}

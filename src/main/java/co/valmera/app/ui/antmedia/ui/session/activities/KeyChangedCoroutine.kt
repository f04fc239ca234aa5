/*
 * Reacts to a leaderboard value. A non-null JSON element is parsed into rank items, the
 * leaderboard fragment is shown, and the list is stored in the view model. A null value hides an
 * attached leaderboard, or on tablets shows the overlay fragment, and then clears the loading
 * flag.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.data.model.leaderboard.LeaderboardResponse.RankItem as LeaderboardData

import com.google.gson.Gson
import com.google.gson.JsonElement

import helpers.DeviceType

import java.util.ArrayList

class KeyChangedCoroutine(private val json: JsonElement?, private val activity: LiveSessionActivity) {
    fun run() {
        if (json != null) {
            activity.isLeaderboardLoading = true
            // On a landscape-locked window nothing is parsed or shown, and the loading flag stays
            // true.
            if (DeviceType.isLandscapeLocked(activity.window, activity)) return
            val leaderBoardList: ArrayList<LeaderboardData> =
                Gson().fromJson(json, LeaderboardListType().type)
            activity.updateLeaderboardState()
            val fragment = activity.leaderboardFragment
            activity.showLeaderboard(fragment)
            if (DeviceType.isTablet(activity.resources)) {
                activity.updateTabletLayout()
            }
            activity.mLiveSessionViewModel.leaderboardList = leaderBoardList
            return
        }

        activity.leaderboardFragment.apply {
            if (isAdded) {
                if (DeviceType.isTablet(this@KeyChangedCoroutine.activity.resources))
                    this@KeyChangedCoroutine.activity.showLeaderboardOverlay(this@KeyChangedCoroutine.activity.overlayFragment)
                else
                    hide()
            }
        }
        activity.isLeaderboardLoading = false
    }
}

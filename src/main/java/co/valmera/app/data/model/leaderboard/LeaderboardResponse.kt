package co.valmera.app.data.model.leaderboard

import com.google.gson.annotations.SerializedName

/** The backend's answer with a leaderboard: the ranks of a test's (or a course content's) scores, best first. */
data class LeaderboardResponse(@SerializedName("data") val data: Data? = null) {
    data class Data(@SerializedName("ranks") val ranks: ArrayList<RankItem>? = null)

    data class RankItem(
        @SerializedName("rank") val rank: Int = 0,
        @SerializedName("userId") val userId: Int = 0,
        @SerializedName("name") val name: String? = null,
        @SerializedName("score") val score: Double = 0.0,
        @SerializedName("maxScore") val maxScore: Double? = null
    )
}

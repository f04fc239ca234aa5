/*
 * Type token capturing ArrayList of rank items, so Gson can deserialize that generic list.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.data.model.leaderboard.LeaderboardResponse.RankItem as LeaderboardData

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

class LeaderboardListType : TypeToken<ArrayList<LeaderboardData>>() {}

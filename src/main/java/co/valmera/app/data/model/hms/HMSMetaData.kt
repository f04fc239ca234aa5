/*
 * Status strings, poll data and an image URL, all optional with defaults, so a caller can build it
 * from only the fields it has; platform defaults to android and pcSession to false.
 */
package co.valmera.app.data.model.hms

import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.PollResultDataHMS

data class HMSMetaData(
    val chatStatus: String? = null,
    val handraiseStatus: String? = null,
    val micStatus: String? = null,
    val poll: CreatedPollData? = null,
    val pollResults: PollResultDataHMS? = null,
    val pollSubmitted: List<Any>? = null,
    val videoStatus: String? = null,
    val isHandraiseEnable: String? = null,
    val imageUrl: String? = null,
    val platform: String = "android",
    val pcSession: Boolean = false)

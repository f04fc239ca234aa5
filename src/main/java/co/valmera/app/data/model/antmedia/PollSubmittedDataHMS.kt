/*
 * Carries a poll's total vote count with a Float percentage value.
 */
package co.valmera.app.data.model.antmedia

data class PollSubmittedDataHMS(
    val totalVoteCount: Int,
    val percentage: Float,
)

package co.valmera.app.data.model.antmedia

/** A poll's results: each option's votes and share, in the options' order. */
data class PollResultDataHMS(
    val pollId: String,
    val results: List<PollSubmittedDataHMS>,
)

/*
 * Holds one poll answer to submit; unset numbers default to -1.
 */
package co.valmera.app.data.model.antmedia

data class PollSubmitOptionData(
    var selectedOption: Int? = -1,
    var pollId: String,
    var isCorrect: Int? = -1,
    var timeTaken: Int? = -1,
)

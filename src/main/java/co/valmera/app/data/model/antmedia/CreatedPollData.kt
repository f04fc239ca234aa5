package co.valmera.app.data.model.antmedia

/** A poll the tutor starts in a live session: its id, question, options and how long it runs (seconds). */
data class CreatedPollData(
    val pollId: String,
    val question: String,
    val options: List<String>,
    val duration: Int? = 60,
)

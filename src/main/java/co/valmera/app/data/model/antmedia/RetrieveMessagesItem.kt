/*
 * Describes one retrieved chat message with its sender, session and connection.
 */
package co.valmera.app.data.model.antmedia

data class RetrieveMessagesItem(
    val _id: String,
    val connectionID: String,
    val message: String,
    val sent_at: String,
    val sessionId: String,
    val user: User
)

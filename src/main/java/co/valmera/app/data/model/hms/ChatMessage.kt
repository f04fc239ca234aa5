/*
 * One chat entry: sender, time, text, and whether the local user sent it.
 */
package co.valmera.app.data.model.hms

import java.util.Date

data class ChatMessage(
        val senderName: String,
        val time: Date,
        val message: String,
        val isSentByMe: Boolean
)

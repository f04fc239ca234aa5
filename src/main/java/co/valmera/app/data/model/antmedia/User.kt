package co.valmera.app.data.model.antmedia

/** The sender of a session's chat message. */
data class User(val name: String? = null)

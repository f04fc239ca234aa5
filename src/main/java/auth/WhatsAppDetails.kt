package auth

/** The WhatsApp sign-in's result: the WhatsApp id of the user. */
data class WhatsAppDetails(val whatsappId: String?)

package utils

/** How a batch's video (a resource) is played. */
object ResourceConstants {
    enum class ResourceType(val type: String) {
        YOUTUBE_HTML("YOUTUBE_HTML")
    }
}

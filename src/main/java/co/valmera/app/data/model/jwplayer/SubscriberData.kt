package co.valmera.app.data.model.jwplayer

/** A player report of a subscriber's viewing: the content, the event (a view count or a view), the time watched and the position. */
data class SubscriberData(
    val courseId: Int,
    val contentId: Int,
    val contentType: Int,
    val event: Int,
    val sourceType: Int?,
    val watchedMillis: Long,
    val position: Long,
    val isUnlimited: Boolean
)

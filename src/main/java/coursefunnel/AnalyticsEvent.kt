package coursefunnel

/** The steps of a course's purchase funnel that the course page reports (presenter's trackEvent). */
enum class AnalyticsEvent(val eventId: Int) {
    COURSE_OVERVIEW(1),
    CONTENT_LIST(2),
    CART_ADD(3),
    SUBSCRIBE_COURSE(4),
    PAYMENT_FAILED(5)
}

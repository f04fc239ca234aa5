package events

/** The tutor's video is off. */
class VideoDisabledEvent

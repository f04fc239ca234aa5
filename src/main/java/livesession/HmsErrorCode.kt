package livesession

/** Where in the live session a video SDK error came from, as the session reports it. */
enum class HmsErrorCode {
    HMS_STANDARD_ERR,
    HMS_ERR_SWITCH_CAMERA
}

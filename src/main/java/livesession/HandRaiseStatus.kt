package livesession

/** Where a student's raised hand stands. */
enum class HandRaiseStatus {
    HR_REQ_RAISED,
    HR_REQ_WITHDRAW
}

package helpers

import java.util.UUID

/** Facts about this run of the app. */
object AppInfo {
    /** One id for each start of the process. */
    val sessionId: String = UUID.randomUUID().toString()
}

package utils

import api.ApiService

/** Housekeeping of the downloaded (offline) content. */
object OfflineUtils {
    /** Deletes the given downloads. The data manager keeps no offline store yet (media area), so
     * the lists that it hands out are empty. */
    @JvmStatic
    fun deleteOfflineItems(dataManager: ApiService, items: List<Any?>) {
        items.forEach { (it as? java.io.File)?.delete() }
    }
}

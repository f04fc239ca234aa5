package utils

import api.ApiService
import models.CourseItem

/** Housekeeping of the downloaded (offline) content. */
object OfflineUtils {
    /** Deletes the given downloads: each item's file and its entry in the offline store. */
    @JvmStatic
    fun deleteOfflineItems(dataManager: ApiService, items: List<Any?>) {
        items.forEach {
            (it as? java.io.File)?.delete()
            if (it is CourseItem) {
                java.io.File(it.localPath).delete()
                dataManager.removeOfflineItem(it.id)
            }
        }
    }
}

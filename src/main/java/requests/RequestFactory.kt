/*
 * Builds JSON bodies from plain values. Each argument goes under a key with its own name, and a
 * null argument becomes a JSON null instead of being left out.
 */
package requests

import com.google.gson.JsonObject

/** Builds the bodies of the student activity requests (events and sync). */
object RequestFactory {
    @JvmStatic
    fun buildEventRequest(batchId: Int?, type: String?, chatId: String?, entityId: String?, entityType: String?) =
        JsonObject().apply {
            addProperty("batchId", batchId)
            addProperty("type", type)
            addProperty("chatId", chatId)
            addProperty("entityId", entityId)
            addProperty("entityType", entityType)
        }

    /**
     * No value is checked or given a default; limit and both sizes are sent exactly as passed.
     */
    @JvmStatic
    fun buildSyncRequest(
        classType: Int?, limit: Int?, batchId: Int?, localDbSize: Int?, entityDbSize: Int?,
        folderId: Int?, filterAttr: String?, sortOrder: String?
    ) = JsonObject().apply {
        addProperty("classType", classType)
        addProperty("limit", limit)
        addProperty("batchId", batchId)
        addProperty("localDbSize", localDbSize)
        addProperty("entityDbSize", entityDbSize)
        addProperty("folderId", folderId)
        addProperty("filterAttr", filterAttr)
        addProperty("sortOrder", sortOrder)
    }
}

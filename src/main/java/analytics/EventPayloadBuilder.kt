/*
 * Puts five event values under fixed keys in a new Gson JsonObject; each call builds a separate
 * object.
 */
package analytics

import com.google.gson.JsonObject

/** Builds the payload of a tracked screen event. */
object EventPayloadBuilder {
    @JvmStatic
    fun build(type: Int?, fragment: String?, action: String?, subType: String?, sourceType: String?) =
        JsonObject().apply {
            // Gson stores a null argument as JSON null, so all five keys are present even when
            // their values are null.
            addProperty("type", type)
            addProperty("fragment", fragment)
            addProperty("action", action)
            addProperty("subType", subType)
            addProperty("sourceType", sourceType)
        }
}

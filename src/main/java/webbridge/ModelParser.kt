package webbridge

import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.event.EventModel
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import com.google.gson.Gson

/** Reads the JSON that a web page hands the app's bridge; text that is not such JSON gives null. */
object ModelParser {
    private val gson = Gson()

    private fun <T> parse(json: String?, type: Class<T>): T? =
        if (json.isNullOrEmpty()) null else runCatching { gson.fromJson(json, type) }.getOrNull()

    @JvmStatic
    fun parseDeeplink(json: String?): DeeplinkModel? = parse(json, DeeplinkModel::class.java)

    @JvmStatic
    fun parseDeeplinkModel(json: String?): DeeplinkModel? = parseDeeplink(json)

    @JvmStatic
    fun parseContentModel(json: String?): ContentBaseModel? = parse(json, ContentBaseModel::class.java)

    @JvmStatic
    fun parseEventModel(json: String?): EventModel? = parse(json, EventModel::class.java)
}

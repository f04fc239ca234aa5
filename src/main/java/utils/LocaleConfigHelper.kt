package utils

import android.content.res.Configuration
import java.util.Locale

/** Builds the configuration that gives a screen the organisation's language. */
object LocaleConfigHelper {
    /** No language gives an empty configuration, which changes nothing. */
    fun createConfiguration(language: String?, country: String?): Configuration {
        val configuration = Configuration()
        if (!language.isNullOrEmpty()) {
            configuration.setLocale(Locale(language, country ?: ""))
        }
        return configuration
    }
}

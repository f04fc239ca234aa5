package utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The organisation's default language and country as stored by the data manager
 * (setDefaultLanguage, setCountryCode), read before the data manager can be injected.
 */
public class LocalePreferences {

    private final SharedPreferences prefs;

    public LocalePreferences(Context context) {
        prefs = context.getSharedPreferences("valmera_pref", Context.MODE_PRIVATE);
    }

    public String getLanguage() {
        return prefs.getString("PREF_KEY_DEFAULT_LANGUAGE", null);
    }

    public String getCountry() {
        return prefs.getString("PREF_KEY_COUNTRY_CODE", null);
    }
}

/*
 * Gson TypeToken that keeps the ArrayList<String> type for generic deserialization.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import com.google.gson.reflect.TypeToken

internal class StringListTypeToken : TypeToken<ArrayList<String>>()

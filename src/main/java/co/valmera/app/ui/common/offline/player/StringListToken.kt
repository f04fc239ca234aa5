/*
 * Gson type token for an ArrayList of nullable strings, retained through subclassing.
 */
package co.valmera.app.ui.common.offline.player

import java.util.ArrayList
import com.google.gson.reflect.TypeToken

class StringListToken : TypeToken<ArrayList<String?>?>()

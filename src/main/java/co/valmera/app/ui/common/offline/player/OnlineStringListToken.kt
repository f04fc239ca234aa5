/*
 * Gson type token capturing ArrayList of nullable strings, kept through subclassing.
 */
package co.valmera.app.ui.common.offline.player

import java.util.ArrayList
import com.google.gson.reflect.TypeToken

class OnlineStringListToken : TypeToken<ArrayList<String?>?>()

package co.valmera.app.ui.antmedia.ui.session.activities

import ls.GenericTypeToken

/**
 * A subclass keeps the ArrayList<String> type argument at runtime, which plain class literals lose
 * to erasure.
 */
internal class StringListTypeToken : GenericTypeToken<ArrayList<String>>()

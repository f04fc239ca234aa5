package co.valmera.app.ui.antmedia.ui.session.activities

import ls.a_2
import java.util.ArrayList

/**
 * The anonymous subclass keeps the generic argument ArrayList<String> available at runtime, which
 * erasure would otherwise drop.
 */
private class StringListTypeToken : a_2<ArrayList<String>>() {}

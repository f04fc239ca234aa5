package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;

/** Stand-in of android-pdf-viewer (not served): the default scroll handle (draws nothing here). */
public class DefaultScrollHandle implements ScrollHandle {
    public DefaultScrollHandle(Context context, boolean inverted) {
    }
}

package com.github.barteksc.pdfviewer.listener;

/** Stand-in of android-pdf-viewer (not served): told when the document cannot be opened. */
public interface OnErrorListener {
    void onError(Throwable t);
}

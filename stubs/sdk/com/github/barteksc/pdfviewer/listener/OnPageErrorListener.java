package com.github.barteksc.pdfviewer.listener;

/** Stand-in of android-pdf-viewer (not served): told when a page cannot be shown. */
public interface OnPageErrorListener {
    void onPageError(int page, Throwable t);
}

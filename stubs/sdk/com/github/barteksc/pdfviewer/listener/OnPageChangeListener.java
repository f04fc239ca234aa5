package com.github.barteksc.pdfviewer.listener;

/** Stand-in of android-pdf-viewer (not served): told of the page shown and the page count. */
public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}

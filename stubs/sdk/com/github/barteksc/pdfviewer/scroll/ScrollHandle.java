package com.github.barteksc.pdfviewer.scroll;

/** Stand-in of android-pdf-viewer (not served): the scroll handle of a PDFView. */
public interface ScrollHandle {
}

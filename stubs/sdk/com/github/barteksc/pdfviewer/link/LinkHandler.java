package com.github.barteksc.pdfviewer.link;

/** Stand-in of android-pdf-viewer (not served): what a tap on a link in a page does. */
public interface LinkHandler {
}

package com.github.barteksc.pdfviewer.util;

/** Stand-in of android-pdf-viewer (not served): how a page is fitted to the view. */
public enum FitPolicy {
    WIDTH, HEIGHT, BOTH
}

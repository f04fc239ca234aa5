package com.github.barteksc.pdfviewer.listener;

/** Stand-in of android-pdf-viewer (not served): told the document's page count once it is open. */
public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}

package com.github.barteksc.pdfviewer.link;

import com.github.barteksc.pdfviewer.PDFView;

/** Stand-in of android-pdf-viewer (not served): the default link handler of a PDFView. */
public class DefaultLinkHandler implements LinkHandler {
    private final PDFView pdfView;

    public DefaultLinkHandler(PDFView pdfView) {
        this.pdfView = pdfView;
    }
}

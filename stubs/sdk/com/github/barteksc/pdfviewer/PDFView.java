/*
 * Load reads the whole file on the calling thread and finds the page count by a text search, where
 * the library decodes the document with Pdfium in the background.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.link.LinkHandler;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.ScrollHandle;
import com.github.barteksc.pdfviewer.util.FitPolicy;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in of android-pdf-viewer's PDFView (com.github.barteksc:android-pdf-viewer, not served by
 * the registries here): fromFile(file)...load() opens the file, counts its pages (its page
 * objects) and reports them to the listeners; a file that is missing or not a PDF is an error.
 * Pages are not drawn.
 */
public class PDFView extends RelativeLayout {

    /**
     * Page objects kept inside compressed object streams are not found by this search, so such a
     * PDF, which the library opens, reports no pages here and goes to the error listener.
     */
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");

    private int pageCount;
    private int currentPage;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public class Configurator {
        private final File file;
        private int defaultPage;
        private OnErrorListener onErrorListener;
        private OnPageErrorListener onPageErrorListener;
        private OnPageChangeListener onPageChangeListener;
        private OnLoadCompleteListener onLoadCompleteListener;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator enableSwipe(boolean enableSwipe) { return this; }

        public Configurator swipeHorizontal(boolean swipeHorizontal) { return this; }

        public Configurator enableDoubletap(boolean enableDoubletap) { return this; }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator onError(OnErrorListener onErrorListener) {
            this.onErrorListener = onErrorListener;
            return this;
        }

        public Configurator onPageError(OnPageErrorListener onPageErrorListener) {
            this.onPageErrorListener = onPageErrorListener;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener onPageChangeListener) {
            this.onPageChangeListener = onPageChangeListener;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            this.onLoadCompleteListener = onLoadCompleteListener;
            return this;
        }

        public Configurator enableAnnotationRendering(boolean annotationRendering) { return this; }

        /**
         * The password is ignored here, while the library passes it on to open a protected
         * document.
         */
        public Configurator password(String password) { return this; }

        public Configurator scrollHandle(ScrollHandle scrollHandle) { return this; }

        public Configurator enableAntialiasing(boolean antialiasing) { return this; }

        public Configurator spacing(int spacing) { return this; }

        public Configurator autoSpacing(boolean autoSpacing) { return this; }

        public Configurator linkHandler(LinkHandler linkHandler) { return this; }

        public Configurator pageFitPolicy(FitPolicy pageFitPolicy) { return this; }

        public Configurator pageSnap(boolean pageSnap) { return this; }

        public Configurator pageFling(boolean pageFling) { return this; }

        public Configurator nightMode(boolean nightMode) { return this; }

        public void load() {
            int pages;
            try {
                if (file == null) throw new IOException("No file");
                byte[] bytes = Files.readAllBytes(file.toPath());
                String text = new String(bytes, StandardCharsets.ISO_8859_1);
                if (!text.startsWith("%PDF-")) throw new IOException("Not a PDF file: " + file.getName());
                pages = 0;
                Matcher matcher = PAGE.matcher(text);
                while (matcher.find()) pages++;
                if (pages == 0) throw new IOException("The PDF has no pages: " + file.getName());
            } catch (IOException e) {
                if (onErrorListener != null) onErrorListener.onError(e);
                return;
            }
            pageCount = pages;
            currentPage = Math.min(Math.max(defaultPage, 0), pages - 1);
            if (onLoadCompleteListener != null) onLoadCompleteListener.loadComplete(pages);
            if (onPageChangeListener != null) onPageChangeListener.onPageChanged(currentPage, pages);
        }
    }
}

/*
 * Stand-in for the PDF viewer library's PDFView (com.github.barteksc:android-pdf-viewer is not
 * served to this build, and its pdfium renderer is a native host program). It takes the file the
 * app gives it, keeps the configuration it was given, counts the document's pages from the PDF's
 * page objects off the main thread and reports them through the listeners as the library does:
 * loadComplete(pageCount), then onPageChanged(0, pageCount), and onPageChanged again whenever the
 * position offset moves to another page. It draws no page.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends RelativeLayout {

    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");

    private File file;
    private boolean swipeEnabled = true;
    private boolean doubletapEnabled = true;
    private OnLoadCompleteListener onLoadCompleteListener;
    private OnPageChangeListener onPageChangeListener;
    private int pageCount;
    private int currentPage;
    private float positionOffset;
    private boolean loaded;

    public PDFView(Context context) {
        super(context);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public File getFile() {
        return file;
    }

    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    public boolean isDoubletapEnabled() {
        return doubletapEnabled;
    }

    public int getPageCount() {
        return pageCount;
    }

    /**
     * The scroll position through the document, 0 at the top of the first page and 1 at the end
     * of the last.
     */
    public float getPositionOffset() {
        return positionOffset;
    }

    public void setPositionOffset(float progress) {
        positionOffset = Math.max(0f, Math.min(1f, progress));
        if (loaded && pageCount > 0) {
            showPage(Math.min(pageCount - 1, (int) (positionOffset * pageCount)));
        }
    }

    private void showPage(int page) {
        if (page != currentPage) {
            currentPage = page;
            if (onPageChangeListener != null) {
                onPageChangeListener.onPageChanged(currentPage, pageCount);
            }
        }
    }

    private void load(final Configurator configurator) {
        file = configurator.file;
        swipeEnabled = configurator.swipeEnabled;
        doubletapEnabled = configurator.doubletapEnabled;
        onLoadCompleteListener = configurator.onLoadCompleteListener;
        onPageChangeListener = configurator.onPageChangeListener;
        loaded = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int pages = countPages(file);
                post(new Runnable() {
                    @Override
                    public void run() {
                        pageCount = pages;
                        currentPage = 0;
                        positionOffset = 0f;
                        loaded = true;
                        if (onLoadCompleteListener != null) {
                            onLoadCompleteListener.loadComplete(pageCount);
                        }
                        if (onPageChangeListener != null) {
                            onPageChangeListener.onPageChanged(currentPage, pageCount);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The number of page objects (/Type /Page, not /Pages) in the file; 0 when it can't be read.
     */
    static int countPages(File file) {
        try {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                Matcher matcher = PAGE_OBJECT.matcher(new String(out.toByteArray(), StandardCharsets.ISO_8859_1));
                int pages = 0;
                while (matcher.find()) {
                    pages++;
                }
                return pages;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return 0;
        }
    }

    public class Configurator {
        private final File file;
        private boolean swipeEnabled = true;
        private boolean doubletapEnabled = true;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnPageChangeListener onPageChangeListener;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            this.swipeEnabled = enableSwipe;
            return this;
        }

        public Configurator enableDoubletap(boolean enableDoubletap) {
            this.doubletapEnabled = enableDoubletap;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            this.onLoadCompleteListener = onLoadCompleteListener;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener onPageChangeListener) {
            this.onPageChangeListener = onPageChangeListener;
            return this;
        }

        public void load() {
            PDFView.this.load(this);
        }
    }
}

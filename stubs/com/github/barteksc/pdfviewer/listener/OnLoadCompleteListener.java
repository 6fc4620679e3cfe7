/*
 * Stand-in for the PDF viewer library's load listener (com.github.barteksc:android-pdf-viewer is
 * not served to this build). Called once the document is open, with its page count.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}

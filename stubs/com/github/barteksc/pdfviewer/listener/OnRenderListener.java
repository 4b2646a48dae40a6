/*
 * Stand-in for the PDF viewer library (a renderer no reachable registry serves), written for this project from the app's calls:
 * told once the document is open and laid out: page count and the first page's size in points.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnRenderListener {
    void onInitiallyRendered(int pageCount, float pageWidth, float pageHeight);
}

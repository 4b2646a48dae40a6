/*
 * Stand-in for the PDF viewer library (a renderer no reachable registry serves), written for this project from the app's calls:
 * the type of the scroll handle a document may be given; this stand-in shows none.
 */
package com.github.barteksc.pdfviewer.scroll;

/**
 * Empty here, whereas the library's ScrollHandle declares the methods its view calls to place and
 * update the handle.
 */
public interface ScrollHandle {
}

package ru.jalnezo.simedpatientcommon.ui

/**
 * A url paired with its start and end offsets in a text.
 */
private data class LinkInfo(val url: String, val start: Int, val end: Int)

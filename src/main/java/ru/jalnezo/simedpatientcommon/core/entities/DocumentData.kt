/*
 * Pairs a document title with its content, both non-null strings.
 */
package ru.jalnezo.simedpatientcommon.core.entities

data class DocumentData(
    val title: String,
    val content: String,
)

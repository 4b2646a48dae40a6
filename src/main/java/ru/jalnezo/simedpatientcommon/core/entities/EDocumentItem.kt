/*
 * Electronic document record whose data and hash are kept as plain strings.
 */
package ru.jalnezo.simedpatientcommon.core.entities

data class EDocumentItem(
    val guid: String,
    val name: String,
    val fileName: String,
    val data: String,
    val hash: String,
)

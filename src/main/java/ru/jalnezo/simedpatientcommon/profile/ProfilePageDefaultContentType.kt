/*
 * Defines a content-type helper that yields null for any item, ignoring its argument.
 */
package ru.jalnezo.simedpatientcommon.profile

@Suppress("NOTHING_TO_INLINE")
private inline fun ProfilePageDefaultContentType(item: Any?) = null

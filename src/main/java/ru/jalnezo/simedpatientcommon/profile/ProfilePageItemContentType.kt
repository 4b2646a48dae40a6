/*
 * Returns whatever the supplied content-type function gives for the item at index.
 */
package ru.jalnezo.simedpatientcommon.profile

@Suppress("NOTHING_TO_INLINE")
private inline fun ProfilePageItemContentType(
    contentType: (value: Any) -> Any,
    items: List<Any>,
    index: Int
) = contentType(items[index])

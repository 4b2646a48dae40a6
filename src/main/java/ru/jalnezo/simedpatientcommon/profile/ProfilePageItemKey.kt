/*
 * Returns whatever the supplied key function gives for the item at index.
 */
package ru.jalnezo.simedpatientcommon.profile

@Suppress("NOTHING_TO_INLINE")
private inline fun ProfilePageItemKey(
    key: (value: Any) -> Any,
    items: List<Any>,
    index: Int
) = key(items[index])

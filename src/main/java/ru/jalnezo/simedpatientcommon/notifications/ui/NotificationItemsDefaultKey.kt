/*
 * A function object that ignores its item and always returns null.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

internal object NotificationItemsDefaultKey : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? = null
}

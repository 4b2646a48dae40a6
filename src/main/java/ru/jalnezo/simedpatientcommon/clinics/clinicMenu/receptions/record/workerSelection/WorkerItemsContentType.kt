/*
 * Adapts a per-item contentType function to an index-based one by looking up items[index].
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection

class WorkerItemsContentType(
    val contentType: (item: @JvmSuppressWildcards Any) -> Any?,
    val items: List<Any>
) : (Int) -> Any? {

    override fun invoke(index: Int) = contentType(items[index])
}

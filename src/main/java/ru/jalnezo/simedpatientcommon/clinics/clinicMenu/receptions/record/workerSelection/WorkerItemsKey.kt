package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection

/**
 * lambda to get "key" param for LazyListScope.items function
 */
class WorkerItemsKey(
    val key: (item: @JvmSuppressWildcards Any) -> Any,
    val items: List<Any>
) : (Int) -> Any {

    /**
     * Throws IndexOutOfBoundsException if the index is outside the captured list; keys must be
     * unique within it.
     */
    override fun invoke(index: Int) = key(items[index])
}

/*
 * Content type function that returns null for every item passed.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection

object WorkerItemsNullContentType : (Any?) -> Any? {

    override fun invoke(item: Any?) = null
}

/*
 * Plain service kind record, with processType choosing the worker-or-service booking order.
 */
package ru.jalnezo.simedpatientcommon.core.entities

data class ServiceKind (
    val id: Int,

    val name: String,

    val description: String,

    val processType: ServiceKindProcessType
)

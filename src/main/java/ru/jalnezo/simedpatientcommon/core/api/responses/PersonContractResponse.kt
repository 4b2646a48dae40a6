package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.DocumentData

/**
 * Pairs a medorgId with one DocumentData value held in document.
 */
data class PersonContractResponse(val medorgId: Int,val document: DocumentData)

package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.DocumentData

/**
 * Модель данных, описывающая ответ запроса, регулирующего получение и заполнение СПС.
 * @property [medorgId] Код медицинской организации
 * @property [document] Документ СПС
 */
data class PersonalAgreementResponse(
    val medorgId: Int,
    val document: DocumentData
)

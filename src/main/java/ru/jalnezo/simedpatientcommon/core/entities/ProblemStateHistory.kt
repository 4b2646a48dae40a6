package ru.jalnezo.simedpatientcommon.core.entities

/** История состояний проблемы */
data class ProblemStateHistory(val stateId: Int, val stateName: String, val stateDateTime: String)

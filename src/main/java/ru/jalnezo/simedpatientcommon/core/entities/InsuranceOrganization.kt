package ru.jalnezo.simedpatientcommon.core.entities

/** Страховая организация */
data class InsuranceOrganization(val id: Int, val name: String, val inn: String? = null, val address: String? = null) {}

/*
 * The root FAQ data: the list of categories.
 */
package ru.jalnezo.simedpatientcommon.clinics.faq.model

data class FAQDataModel(
        val categories: List<FAQCategory>
)

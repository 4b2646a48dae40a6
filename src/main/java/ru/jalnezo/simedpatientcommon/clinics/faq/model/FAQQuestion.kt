/*
 * One FAQ question with its answer and a favorite flag.
 */
package ru.jalnezo.simedpatientcommon.clinics.faq.model

data class FAQQuestion(
        val id: Int,
        val question: String,
        val answer: String,
        val favorite: Boolean
)

/*
 * Guesses sex from a patronymic's ending in Latin or Cyrillic: a final a gives false, ch gives
 * true, anything else gives null.
 */
package ru.jalnezo.simedpatientcommon.utils

class StringUtils {
    companion object {
        fun isMalePatronymic(patronymic: String): Boolean? {
            return if (patronymic.endsWith('a') || patronymic.endsWith('а')) false else {
                if (patronymic.endsWith("ch") || patronymic.endsWith('ч')) true else null
            }
        }
    }
}

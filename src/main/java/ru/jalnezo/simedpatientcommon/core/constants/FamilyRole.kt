/*
 * Lists family roles, each with an integer code and a Russian display label, plus a code lookup
 * and a fixed display order.
 */
package ru.jalnezo.simedpatientcommon.core.constants

enum class FamilyRole(val type : Int, val text : String) {
    Daughter(1, "Дочь"),
    Son(2, "Сын"),
    Mother(3, "Мать"),
    Father(4, "Отец"),
    Grandmother(5, "Бабушка"),
    Grandfather(6, "Дедушка"),
    Granddaughter(7, "Внучка"),
    Grandson(8, "Внук"),
    Sister(9, "Сестра"),
    Brother(10, "Брат"),
    Aunt(11, "Тетя"),
    Uncle(12, "Дядя"),
    Niece(13, "Племянница"),
    Nephew(14, "Племянник"),

    Wife(20, "Жена"),
    Husband(21, "Муж"),

    /**
     * Other takes code 15, so codes 1 to 15 run without gaps while Wife and Husband sit at 20 and
     * 21.
     */
    Other(15, "Член семьи");

    companion object {
        private val map = values().associateBy(FamilyRole::type)
        /**
         * Holds all seventeen constants, with spouses first and Other last.
         */
        val sortedOptions = listOf(
            Wife, Husband,
            Daughter, Son, Mother, Father,
            Grandmother, Grandfather, Granddaughter, Grandson,
            Sister, Brother, Aunt, Uncle, Niece, Nephew,
            Other
        )
        /**
         * Returns null for an unlisted code, e.g. 16.
         */
        @JvmStatic
        fun fromInt(type: Int) = map[type]
    }
}

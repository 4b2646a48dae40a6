/*
 * Each helper owns its own Gson instance. Import turns any parse failure into null, while export
 * returns whatever text Gson produces for the value.
 */
package ru.jalnezo.simedpatientcommon.core.helpers

import com.google.gson.Gson

/**
 * Reads and writes objects of type T as JSON with Gson.
 */
class JsonHelper<T> {
    private val gson = Gson()

    /**
     * Null, blank or unreadable text gives null.
     */
    fun ImportFromJSON(json: String?, type: Class<T>): T? {
        if (json.isNullOrBlank()) return null
        return try {
            gson.fromJson(json, type)
        } catch (e: Exception) {
            null
        }
    }

    fun ExportToJSON(value: T): String = gson.toJson(value)
}

/*
 * Downloads each clinic's options from the server, stores them in the settings database and reads
 * them back as typed values. loadSettingsAndSaveInDb takes the clinic ids from the main database,
 * or the configured clinic when there are none. It requests each clinic's options on a shared IO
 * scope, inserts or updates them, and then sends SETTINGS_UPDATED_BROADCAST once. The getters look
 * a value up by clinic id and setting name and fall back to the caller's default when the value is
 * missing, empty or cannot be read.
 */
package ru.jalnezo.simedpatientcommon.core

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import kotlin.jvm.JvmStatic

import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.requests.GetOptionsRequest
import ru.jalnezo.simedpatientcommon.core.api.responses.GetOptionsResponse
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.database.SettingsDBHelper
import ru.jalnezo.simedpatientcommon.core.entities.ConfirmationRecordDialogStructure
import ru.jalnezo.simedpatientcommon.core.helpers.JsonHelper

object SettingsManager {
    const val SETTINGS_UPDATED_BROADCAST = "ru.jalnezo.SETTINGS_UPDATED_BROADCAST"
    /**
     * A single scope is shared by every load and is never cancelled, so launched loads outlive the
     * caller.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    @JvmStatic
    fun loadSettingsAndSaveInDb(context: Context) {
        val db = ApplicationDataManager.getInstance(context).database
        val apiService = ApiClient.getService(context)
        var clinicIds = db.clinicIds
        // No stored clinics: fall back to the configured one
        if (clinicIds == null || clinicIds.isEmpty()) {
            clinicIds = listOf(DataPathDefault.clinicIdLoadFromXml(context))
        }

        // The caller returns before any request is made, and the list of clinics is fixed at this
        // point.
        scope.launch {
            for (clinicId in clinicIds) {
                // Each clinic is wrapped in its own try block, so one failed request or save is
                // logged and the loop moves on to the next clinic.
                try {
                    val request = GetOptionsRequest(clinicId)
                    val response = apiService.getOptions(request)
                    saveSettingsInDb(context, response, true)
                } catch (e: Exception) {
                    Log.e("SettingsManager", "Unable to save settings: $e")
                }
            }
            // This broadcast is sent after the loop even when every clinic failed, so receivers
            // cannot infer that anything changed.
            context.sendBroadcast(Intent(SETTINGS_UPDATED_BROADCAST))
        }
    }

    fun getIntOption(context: Context, medorgId: Int, setting: SettingType, defaultValue: Int = 0): Int {
        val value = getSettingValue(context, medorgId, setting.name)
        // For example, a stored "15" gives 15, while no row or an empty value gives defaultValue.
        return if (value != null) value.toInt() else defaultValue
    }

    fun getIntOption(context: Context, setting: SettingType, defaultValue: Int = 0): Int {
        // The overloads without a medorgId read the settings of the configured clinic.
        val clinicId = DataPathDefault.clinicIdLoadFromXml(context)
        val value = getSettingValue(context, clinicId, setting.name)
        return if (value != null) value.toInt() else defaultValue
    }

    fun getBooleanOption(context: Context, medorgId: Int, setting: SettingType, defaultValue: Boolean = false): Boolean {
        val value = getSettingValue(context, medorgId, setting.name)
        // Kotlin's toBoolean is true only for "true" in any letter case, so a stored "1" or "yes"
        // gives false.
        return if (value != null) value.toBoolean() else defaultValue
    }

    fun getBooleanOption(context: Context, setting: SettingType, defaultValue: Boolean = false): Boolean {
        val clinicId = DataPathDefault.clinicIdLoadFromXml(context)
        val value = getSettingValue(context, clinicId, setting.name)
        return if (value != null) value.toBoolean() else defaultValue
    }

    /**
     * Collapses a missing row, an empty value and any read exception into null, so callers only
     * check for null.
     */
    private fun getSettingValue(context: Context, clinicId: Int, name: String): String? {
        return try {
            val setting = SettingsDBHelper(context).readClinicSettingsAtName(clinicId, name)
            if (setting != null && !TextUtils.isEmpty(setting.value)) setting.value else null
        } catch (e: Exception) {
            null
        }
    }

    /** Null when the clinic has sent no (readable) structure. */
    fun getConfirmationRecordDialogStructure(context: Context, medorgId: Int): ConfirmationRecordDialogStructure? {
        val setting = SettingsDBHelper(context).readClinicSettingsAtName(medorgId, "ConfirmationRecordDialogStructure")
        val helper = JsonHelper<ConfirmationRecordDialogStructure>()
        return helper.ImportFromJSON(setting?.value, ConfirmationRecordDialogStructure::class.java)
    }

    private fun saveSettingsInDb(context: Context, settings: GetOptionsResponse, system: Boolean) {
        val options = settings.options ?: return
        // The clinic id is taken from the response, not from the request that produced it.
        val clinicId = settings.medorgId
        val db = SettingsDBHelper(context)
        // Existing settings are read once before the loop, so an option name that appears twice in
        // one response and is not yet stored is written twice.
        val settingsInDb = db.readClinicSettings(clinicId)
        for (option in options) {
            val found = settingsInDb.find { it.name == option.name }
            if (found == null) {
                db.writeSetting(option, clinicId, system)
            } else {
                db.updateSetting(option, clinicId, system)
            }
        }
    }
}

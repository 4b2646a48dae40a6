package ru.jalnezo.simedpatientcommon.core.entities

/**
 * One clinic option as the server sends it in GetOptionsResponse; SettingsDBHelper stores it as a
 * MobileSettingsEntity.
 */
data class MobileSetting(val name: String, val value: String?)

/*
 * Groups two string constants: a preferences file name and a banner-hiding key.
 */
package ru.jalnezo.simedpatientcommon.clinics.branches

internal object PREFS {
    val NAME = "dms_banner_preferences"
    val HIDE_BANNER = "hide_banner"
}

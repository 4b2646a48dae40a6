/*
 * Builds ACTION_VIEW intents with yandexmaps URIs for the point given to the constructor:
 * getIntentPoint shows it as a placemark, getIntentRoute opens a route to it, each building a
 * fresh URI string per call.
 */
package ru.jalnezo.simedpatientcommon.clinics.yandexMap

import android.content.Intent
import android.net.Uri

import com.yandex.mapkit.geometry.Point

internal class YandexIntentBuilder(private val placemark: Point) {

    private fun urlBuildMarker(): String {
        var baseUrl = "yandexmaps://maps.yandex.ru/?"

        baseUrl += "pt=${addPlacemark(placemark)}&l=map"

        return baseUrl
    }

    private fun urlBuildRoute(): String {
        var baseUrl = "yandexmaps://maps.yandex.ru/?"

        baseUrl += "rtext=${addRoute(placemark)}&rtt=auto"

        return baseUrl
    }

    private fun addPlacemark(point: Point): String {
        // addPlacemark writes longitude first while addRoute writes latitude first, so the two
        // helpers cannot be swapped between pt and rtext.
        return "${point.longitude},${point.latitude}"
    }

    private fun addRoute(point: Point): String {
        return "~${point.latitude},${point.longitude}"
    }

    fun getIntentPoint(): Intent {
        val uri = Uri.parse(urlBuildMarker())
        return Intent(Intent.ACTION_VIEW, uri)
    }

    fun getIntentRoute(): Intent {
        val uri = Uri.parse(urlBuildRoute())
        return Intent(Intent.ACTION_VIEW, uri)
    }
}

/*
 * Checks two pure helpers: the order of coordinates in the Yandex Maps route and pin links, and
 * how formatField treats escaped line breaks and empty values. Given latitude 56.838607 and
 * longitude 60.605514, the route text puts latitude first, while the pin puts longitude first.
 */
package ru.jalnezo.simedpatientcommon.clinics.branches

import android.app.Application
import com.yandex.mapkit.geometry.Point
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.jalnezo.simedpatientcommon.clinics.yandexMap.YandexIntentBuilder

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BranchMapRulesTest {
    @Test fun yandexMapsGetsTheRouteLatitudeFirstAndThePinLongitudeFirst() {
        val builder = YandexIntentBuilder(Point(56.838607, 60.605514))
        assertEquals("yandexmaps://maps.yandex.ru/?rtext=~56.838607,60.605514&rtt=auto", builder.getIntentRoute().dataString)
        assertEquals("yandexmaps://maps.yandex.ru/?pt=60.605514,56.838607&l=map", builder.getIntentPoint().dataString)
    }

    /**
     * formatField turns the two characters backslash and n into a real line break. Blank or null
     * input becomes a dash.
     */
    @Test fun branchFieldsBreakEscapedLinesAndShowADashWhenEmpty() {
        assertEquals("Пн–Пт 8–20\nСб 9–15", formatField("Пн–Пт 8–20\\nСб 9–15"))
        assertEquals("-", formatField(" "))
        assertEquals("-", formatField(null))
    }
}

/*
 * Renders PromotionMultiPage in a bare activity and turns its two pages with taps near the right
 * and left edges. After the last page, a booking page shows a button that passes the same
 * promotion to onRecord. One more right tap calls onClose once. The lambdas store what each
 * callback receives.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.jalnezo.simedpatientcommon.core.entities.Promotion
import ru.jalnezo.simedpatientcommon.core.entities.PromotionContentItem
import ru.jalnezo.simedpatientcommon.core.entities.PromotionContentType
import ru.jalnezo.simedpatientcommon.core.entities.PromotionLocation
import ru.jalnezo.simedpatientcommon.core.entities.PromotionType

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PromotionMultiPageTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Builds one content page with the given id and header, and a text made from the id.
     */
    private fun page(id: Int, title: String) = PromotionContentItem().apply { itemId = id; header = title; text = "Текст $id" }

    @Test fun tapsOnTheRightTurnPagesThenOfferBookingThenClose() {
        val promotion = Promotion(2, PromotionType.Any, PromotionContentType.MultipageMessage, PromotionLocation.Any, "Анализы",
            allowRecord = true, creationDate = "", expiryDate = "", startDate = "", items = listOf(page(2, "Натощак"), page(3, "Утром")))
        var booked: Promotion? = null
        var closed = 0
        // createEmptyComposeRule starts no activity of its own, so Robolectric builds one and its
        // content is set here.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            PromotionMultiPage(promotion, onClose = { closed++ }, onRecord = { booked = it })
        }
        // A tap 5 px inside the right edge at mid-height turns forward. The left tap below, 5 px
        // from the left edge, goes back.
        val right = { compose.onRoot().performTouchInput { click(centerRight.copy(x = width - 5f)) } }

        compose.onNodeWithText("Натощак").assertExists()
        right()
        compose.onNodeWithText("Утром").assertExists()
        compose.onNodeWithText("Записаться").assertDoesNotExist()
        compose.onRoot().performTouchInput { click(centerLeft.copy(x = 5f)) }
        compose.onNodeWithText("Натощак").assertExists()
        // From the first page, two right taps pass the second page and reach the booking page.
        right(); right()
        compose.onNodeWithText("Записаться").assertIsEnabled().performClick()
        assertSame(promotion, booked)
        // Booking does not close the promotion. Only the right tap after it calls onClose.
        assertEquals(0, closed)
        right()
        assertEquals(1, closed)
    }
}

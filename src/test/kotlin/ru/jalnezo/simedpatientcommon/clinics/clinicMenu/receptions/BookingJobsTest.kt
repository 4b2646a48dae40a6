package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.jalnezo.ldc.MainActivity
import ru.jalnezo.simedpatientcommon.testing.AppScreen.await
import ru.jalnezo.simedpatientcommon.testing.AppScreen.click
import ru.jalnezo.simedpatientcommon.testing.AppScreen.nodes
import ru.jalnezo.simedpatientcommon.testing.AppScreen.texts
import ru.jalnezo.simedpatientcommon.testing.AppScreen.waitUntil
import ru.jalnezo.simedpatientcommon.testing.SignedInPatient
import ru.jalnezo.simedpatientcommon.testing.SignedInPatient.Companion.startApp

/** Booking an appointment (job 15), from the main screen. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(qualifiers = "w411dp-h914dp")
class BookingJobsTest {
    @get:Rule val patient = SignedInPatient()


    private fun buttons(text: String) = nodes().map { it.second }.filter { SemanticsActions.OnClick in it.config &&
        SemanticsProperties.Disabled !in it.config && text in (it.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") ?: "") }
        .sortedBy { it.boundsInRoot.top }

    /** Clicks the topmost enabled clickable whose text holds `text` (a list row, a day, a time). */
    private fun tapFirst(text: String) {
        waitUntil("a clickable \"$text\"") { buttons(text).isNotEmpty() }
        buttons(text).first().config[SemanticsActions.OnClick].action!!()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** My records -> book: doctor's visit, the first speciality, Иванова, the first visit, the first free time. */
    private fun bookUpToPayment() {
        nodes().map { it.second }.filter { SemanticsActions.OnClick in it.config && SemanticsProperties.Text !in it.config &&
            it.boundsInRoot.width > 0 && it.boundsInRoot.bottom < 64 }.minBy { it.boundsInRoot.left }.config[SemanticsActions.OnClick].action!!()
        waitUntil("the drawer open") { "Close navigation menu" in texts() }
        click("Мои записи")
        await("Мои посещения")
        click("Записаться на приём")
        tapFirst(patient.user.Surname)
        tapFirst("Приём врача")
        await("Терапевт"); await("Любая")
        click("Далее")
        tapFirst("Иванова"); click("Далее")
        tapFirst("Приём терапевта первичный"); click("Далее")
        await("Выбор даты и времени")
        tapFirst("-"); tapFirst(":"); click("Далее")
        await("К оплате"); click("Подтвердить")
        await("Оплатить в клинике")
    }

    @Test fun job15_aVisitBookedAndPaidAtTheClinicIsListedInMyRecords() {
        startApp().use {
            bookUpToPayment()
            click("Оплатить в клинике")
            await("Мои посещения")
            await("Ожидание подтверждения")
        }
    }
}

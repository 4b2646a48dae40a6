/*
 * Starts the app as the rule's signed-in patient, opens the FAQ from the drawer, and checks one
 * category's question and answer. Each await waits for its text before the next step runs.
 */
package ru.jalnezo.simedpatientcommon.clinics.faq

import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.jalnezo.simedpatientcommon.testing.AppScreen.await
import ru.jalnezo.simedpatientcommon.testing.AppScreen.click
import ru.jalnezo.simedpatientcommon.testing.SignedInPatient
import ru.jalnezo.simedpatientcommon.testing.AppScreen.fromDrawer

/** Job 23 from the main screen: the FAQ, against the stub server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
class FAQJobsTest {
    @get:Rule val patient = SignedInPatient()

    /**
     * Waits for the main screen's text first, so the drawer is opened only once the main screen
     * has loaded.
     */
    private fun openFromDrawer() {
        await("ЛДЦ на Ленина")
        fromDrawer("Вопросы и ответы")
        await("Часто задаваемые вопросы")
    }

    @Test fun job23_faqShowsTheClinicsQuestionsByCategory() {
        SignedInPatient.startApp().use {
            openFromDrawer()
            await("Оплата")
            // Tapping a category heading shows its questions and the start of their answers.
            click("Запись на приём")
            await("Как отменить запись?")
            await("Подтверждённую запись можно отменить")
        }
    }


}

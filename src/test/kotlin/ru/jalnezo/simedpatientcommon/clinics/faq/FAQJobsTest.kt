package ru.jalnezo.simedpatientcommon.clinics.faq

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.jalnezo.ldc.MainActivity
import ru.jalnezo.simedpatientcommon.testing.AppScreen.await
import ru.jalnezo.simedpatientcommon.testing.AppScreen.click
import ru.jalnezo.simedpatientcommon.testing.AppScreen.nodes
import ru.jalnezo.simedpatientcommon.testing.AppScreen.texts
import ru.jalnezo.simedpatientcommon.testing.AppScreen.waitUntil
import ru.jalnezo.simedpatientcommon.testing.SignedInPatient

/** Job 23 from the main screen: the FAQ, against the stub server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
class FAQJobsTest {
    @get:Rule val patient = SignedInPatient()

    private fun openFromDrawer() {
        await("ЛДЦ на Ленина")
        unlabelled().minBy { it.boundsInRoot.left + it.boundsInRoot.top }.config[SemanticsActions.OnClick].action!!()
        waitUntil("the drawer open") { "Close navigation menu" in texts() }
        click("Вопросы и ответы")
        await("Часто задаваемые вопросы")
    }

    private fun unlabelled() = nodes().map { it.second }.filter { SemanticsActions.OnClick in it.config &&
        SemanticsProperties.Text !in it.config && SemanticsActions.SetText !in it.config && it.boundsInRoot.width > 0 }

    @Test fun job23_faqShowsTheClinicsQuestionsByCategory() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openFromDrawer()
            await("Оплата")
            click("Запись на приём")
            await("Как отменить запись?")
            await("Подтверждённую запись можно отменить")
        }
    }


}

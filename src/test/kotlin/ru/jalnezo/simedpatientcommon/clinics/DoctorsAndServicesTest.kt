/*
 * Drives the doctors and services view models directly against a running stub server, then checks
 * their filtering, sorting and search results. Each test builds a fresh view model on the
 * Robolectric application and starts a load for a branch or a speciality. The loads finish on
 * other threads, so every check polls the model's state with waitFor. Only the worker row test
 * uses the compose rule, and it renders that single row in a bare activity.
 */
package ru.jalnezo.simedpatientcommon.clinics

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.jalnezo.simedpatientcommon.SimedApplication
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.WorkerItem
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.WorkersViewModel
import ru.jalnezo.simedpatientcommon.clinics.service.DoctorServicesViewModel
import ru.jalnezo.simedpatientcommon.clinics.service.DoctorsViewModel
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel

/** Doctors (job 11) and services (job 12) view-model rules, against the stub server (with-server.sh). */
@RunWith(RobolectricTestRunner::class)
@Config(application = SimedApplication::class)
class DoctorsAndServicesTest {
    /**
     * The empty rule hosts no content of its own: the row test sets content on its own activity
     * and uses the rule only to wait and to find nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Polls check every 50 ms for up to 10 s. The assertion inside the loop fails with the label
     * once the deadline passes, so a check that never turns true cannot hang the run.
     */
    private fun waitFor(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }

    @Test fun workersOfABranchAreFilteredBySpecialityAndSortedByName() {
        val model = WorkersViewModel(app)
        model.update(1)
        // Both lists are awaited because workers and specialities may arrive separately, and
        // selecting speciality 2 needs the speciality list.
        waitFor("workers of branch 1") { model.filteredWorkers.value.size == 5 && model.doctors.value.size > 1 }
        assertEquals(listOf("Васильева", "Иванова", "Кузнецов", "Петров", "Соколова"),
            model.filteredWorkers.value.map { it.surname })
        // Picking speciality 2 narrows the five workers to the one who has it, and reset brings
        // back all five.
        model.setSelectedDoctorId(2)
        assertEquals("Кардиолог", model.selectedDoctor.value.name)
        assertEquals(listOf("Петров"), model.filteredWorkers.value.map { it.surname })
        model.reset()
        assertEquals(5, model.filteredWorkers.value.size)
    }

    @Test fun aWorkerRowShowsItsNearestFreeDay() {
        val model = WorkersViewModel(app)
        model.update(1)
        waitFor("workers") { model.filteredWorkers.value.size == 5 }
        val worker = model.filteredWorkers.value.first { it.surname == "Петров" }
        // The row gets branch 1, speciality 2 and a live service. It sets freeDayChecked once its
        // free-day lookup returns.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { WorkerItem(worker, 1, 2, ApiClient.getService(app), onClick = {}) }
        compose.waitUntil(10_000) { worker.freeDayChecked }
        // The free day must have the dd.MM.yyyy shape, for example 15.03.2025. The assertion
        // message shows the actual value.
        assertTrue(worker.freeDay, worker.freeDay.matches(Regex("""\d\d\.\d\d\.\d{4}""")))
        compose.onNodeWithText("Ближайшая запись на ${worker.freeDay}").assertExists()
    }

    @Test fun specialitiesAreFoundByNameWithTheMatchHighlighted() {
        val model = DoctorsViewModel(app)
        model.update(2)
        waitFor("specialities of branch 2") { !model.isLoading.value && model.doctors.value.isNotEmpty() }
        // Specialities are listed per branch, so one offered elsewhere is absent here.
        assertTrue(model.doctors.value.none { it.name == "Кардиолог" }) // not seen at branch 2
        // An upper-case query still finds "Педиатр", so matching ignores case. The single
        // highlight span runs from 0 to 4, covering exactly the four matched letters.
        model.setFilter("ПЕДИ")
        waitFor("filter") { model.filteredDoctors.value.size == 1 }
        val found = model.filteredDoctors.value[0]
        assertEquals("Педиатр", found.doctor.name)
        assertEquals(0 to 4, found.name.spanStyles.single().let { it.start to it.end })
    }

    @Test fun aSpecialitysServicesComeFromTheServerForTheBranchAndAreSearchable() {
        val model = DoctorServicesViewModel(app)
        model.setSelectedDoctor(DoctorModel(1, "Терапевт", false), 1)
        // Speciality 1 at branch 1 has three services; the price of service 101 is compared with
        // zero tolerance.
        waitFor("services") { !model.isLoading.value && model.filteredServices.value.size == 3 }
        assertEquals(2200.0, model.filteredServices.value.first { it.id == 101 }.price, 0.0)
        model.setFilter("ПОВТОР")
        waitFor("filter") { model.filteredServices.value.size == 1 }
        assertEquals(102, model.filteredServices.value[0].id)
        // A filter of only a space counts as blank and brings back all three services.
        model.setFilter(" ")
        waitFor("blank filter") { model.filteredServices.value.size == 3 }
    }
}

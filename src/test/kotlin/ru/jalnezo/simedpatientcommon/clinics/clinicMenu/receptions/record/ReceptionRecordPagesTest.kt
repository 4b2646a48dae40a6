/*
 * Checks ReceptionRecordViewModel's page order and date rule without a server. Each test calls
 * setters one at a time and reads nextPage or startPage after each, so every assertion depends on
 * all the calls before it. The service kind's process type decides whether the worker or the
 * services come first. Predefined values move the start page, and the services' preparation days
 * limit which dates isDateAllowed accepts.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.BranchReceptionRecordModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.WorkerReceptionRecordModel
import ru.jalnezo.simedpatientcommon.core.entities.ServiceKind
import ru.jalnezo.simedpatientcommon.core.entities.ServiceKindProcessType
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel
import ru.jalnezo.simedpatientcommon.core.entities.reception.DateTimeReceptionRecordCell

// The order of the booking pages and the date rule, as ReceptionRecordViewModel decides them
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReceptionRecordPagesTest {
    /**
     * A new view model for each test, because JUnit builds a new instance for each test method.
     */
    private val vm = ReceptionRecordViewModel(ApplicationProvider.getApplicationContext())
    private val worker = WorkerReceptionRecordModel(11, "Иванова", "", "", "", "", "", false, "", true, false, "", "", arrayListOf(1))
    private val service = ServiceModel().apply { id = 101; name = "Приём" }

    /**
     * Sets the two choices that lead past StartRecord and SelectDoctor: the service kind with the
     * given process type, and doctor 1.
     */
    private fun chooseSpeciality(processType: ServiceKindProcessType) {
        vm.setServiceKind(ServiceKind(1, "", "", processType))
        vm.setDoctorId(1)
    }

    @Test fun theWorkerComesBeforeTheServicesAndTheDateLast() {
        assertEquals(RecordPage.StartRecord, vm.startPage)
        vm.setServiceKind(ServiceKind(1, "", "", ServiceKindProcessType.WorkerServices))
        assertEquals(RecordPage.SelectDoctor, vm.nextPage)
        vm.setDoctorId(1)
        assertEquals(RecordPage.SelectWorkerAndBranch, vm.nextPage)
        // A branch on its own leads to SelectWorker, not to the services.
        vm.setSelectedBranch(BranchReceptionRecordModel().apply { id = 1 })
        assertEquals(RecordPage.SelectWorker, vm.nextPage)
        vm.setSelectedWorker(worker)
        assertEquals(RecordPage.SelectServices, vm.nextPage)
        // An empty service list does not count as a choice. Only the no-services flag moves on to
        // the date.
        vm.setSelectedServices(emptyList())
        assertEquals(RecordPage.SelectServices, vm.nextPage)
        vm.setNoServicesFlag(true)  // "Выбрать услугу позже"
        assertEquals(RecordPage.SelectDate, vm.nextPage)
        // A date with no time chosen stays on SelectDate. ConfirmRecord comes only once a time
        // list is set.
        vm.setSelectedReceptionDate("2030-01-10")
        assertEquals(RecordPage.SelectDate, vm.nextPage)
        vm.setSelectedTimeList(listOf(DateTimeReceptionRecordCell("2030-01-10", "10:00", "10:30", true, 1)))
        assertEquals(RecordPage.ConfirmRecord, vm.nextPage)
    }

    @Test fun aServicesFirstKindAsksTheServicesBeforeTheWorker() {
        chooseSpeciality(ServiceKindProcessType.ServicesWorker)
        assertEquals(RecordPage.SelectServices, vm.nextPage)
        vm.setSelectedServices(listOf(service))
        assertEquals(RecordPage.SelectWorkerAndBranch, vm.nextPage)
    }

    @Test fun aRecordStartedFromAWorkerOrAServiceSkipsTheCategory() {
        // The same view model is given predefined values twice. A worker id alone makes the start
        // page SelectDoctor, and a service list alone makes it SelectWorkerAndBranch.
        vm.setPredefinedValues(ReceptionRecordViewModel.PredefinedValues().apply { workerId = 11 })
        assertEquals(RecordPage.SelectDoctor, vm.startPage)
        vm.setPredefinedValues(ReceptionRecordViewModel.PredefinedValues().apply { services = listOf(service) })
        assertEquals(RecordPage.SelectWorkerAndBranch, vm.startPage)
    }

    @Test fun preparationDaysPutOffTheEarliestDateAndOnlineIsKindTwo() {
        // With day_to_prepare = 3, a date three days ahead is refused and one five days ahead is
        // allowed. The day in between is not checked.
        vm.setSelectedServices(listOf(ServiceModel().apply { id = 301; day_to_prepare = 3 }))
        val day = 86400000L
        assertFalse(vm.isDateAllowed(Date(System.currentTimeMillis() + 3 * day)))
        assertTrue(vm.isDateAllowed(Date(System.currentTimeMillis() + 5 * day)))
        // receptionKind is 1 by default and becomes 2 once the remote flag is set.
        assertEquals(1, vm.receptionKind)
        vm.setRemoteFlag(true)
        assertEquals(2, vm.receptionKind)
    }
}

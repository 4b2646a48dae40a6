/*
 * Checks, under Robolectric with a bare Application, that DataPathDefault runs in WORK mode and
 * takes the server URL and clinic id from string resources.
 */
package ru.jalnezo.simedpatientcommon

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataPathDefaultTest {
    @Test fun workModeReadsTheClinicServerAndIdsFromSettings() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        assertEquals(DataPathDefault.WORK, DataPathDefault.getIsDebug(context))
        assertEquals(context.getString(R.string.server_url), DataPathDefault.getServerUrl(context))
        // The clinic id resource must parse as an Int, or toInt throws and the test fails.
        assertEquals(context.getString(R.string.clinic_identificator).toInt(), DataPathDefault.clinicIdLoadFromXml(context))
    }
}

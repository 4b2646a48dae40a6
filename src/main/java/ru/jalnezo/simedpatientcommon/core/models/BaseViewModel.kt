/*
 * Base for the app's view models. On construction it fetches the API service, the shared database
 * helper and the clinic id for the application, and exposes them to subclasses and callers. The
 * barcode and phone helpers query that database scoped to the clinic id. The receiver registration
 * hooks are empty for subclasses to override.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application
import android.content.Intent

import androidx.lifecycle.AndroidViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.database.DBHelper

open class BaseViewModel(application: Application) : AndroidViewModel(application) {
    protected val scope = CoroutineScope(Dispatchers.IO)
    val service = ApiClient.getService(application)
    val db: DBHelper = ApplicationDataManager.getInstance(application).database
    val medorgId = DataPathDefault.clinicIdLoadFromXml(application)

    // Subclasses read these both as properties and in getter form; AndroidViewModel keeps its own
    // application private.
    @get:JvmName("app") protected val application: Application get() = getApplication()
    @JvmName("dbValue") fun getDb() = db
    @JvmName("medorgIdValue") fun getMedorgId() = medorgId
    @JvmName("scopeValue") protected fun getScope() = scope
    @JvmName("serviceValue") fun getService() = service

    fun getUserBarcode(patientId : Int) : String
    {
        // A patient with no stored barcode yields an empty string rather than null.
        return db.getUserBarcode(medorgId, patientId) ?: ""
    }

    fun getUserIdByBarcode(barcode : String) : Int
    {
        return db.getUserIdByBarcode(medorgId, barcode)
    }

    open fun getMainUserBarcode(): String
    {
        try {
            // If there is no main user, the !! throws and the catch turns it into an empty string,
            // as it does for any other exception from the database.
            return db.getUserBarcode(medorgId, db.getMainUser()!!.PatientId) ?: ""
        }catch(_ : Exception) {
            return ""
        }
    }

    fun getMainUserPhone() : String {
        return db.getMainUser()?.Phone ?: ""
    }
    val mainUserPhone: String @JvmName("mainUserPhoneValue") get() = getMainUserPhone()

    fun sendBroadcast(action:String){
        val _app = getApplication<Application>()
        val intent = Intent(action)
        // Setting the package limits delivery to receivers inside this app.
        intent.setPackage(_app.packageName)
        _app.sendBroadcast(intent)
    }

    open fun registerReceivers() {

    }

    open fun unregisterReceivers() {

    }
}

package ru.jalnezo.simedpatientcommon.core.repository

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.ApiService
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel

/**
 * Репозиторий услуг (медицинских служб).
 *
 * Загружает список доступных услуг с сервера, кеширует в БД.
 * Предоставляет получение услуг конкретного врача по doctorId.
 *
 * Использование:
 *   ServiceRepository(this).fetch()                          — загрузить список с сервера
 *   ServiceRepository(this).service.collect { list -> }      — получить список (StateFlow)
 *   ServiceRepository(this).getService(doctorId)             — услуги конкретного врача (из БД)
 */
class ServiceRepository(context: Context) {

    private val db: DBHelper = ApplicationDataManager.getInstance(context).database
    private val apiService: ApiService = ApiClient.getService(context)
    private val medorgId: Int = DataPathDefault.clinicIdLoadFromXml(context)
    private val scope = CoroutineScope(Dispatchers.Default)

    /**
     * Initial value comes from the database synchronously at construction, sorted by name ignoring
     * case.
     */
    private val _service = MutableStateFlow(
        db.getServices().sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
    )
    val service: StateFlow<List<ServiceModel>> = _service.asStateFlow()

    /**
     * Загрузить список услуг с сервера и сохранить в БД.
     */
    fun fetch() {
        scope.launch {
            try {
                val allServices = apiService.getAllServices(medorgId)
                val services = db.getServices()

                // IDs left in this set after the loop are services the server no longer returns.
                val serviceIdSet: HashSet<Int> = services.map { it.id }.toHashSet()

                allServices.forEach { service ->
                    if (serviceIdSet.remove(service.id)) {
                        // Equality on ServiceModel decides whether a stored row is rewritten;
                        // unchanged rows are left alone.
                        if (services.firstOrNull { it.id == service.id } != service) {
                            db.updateService(service)
                        }
                    } else {
                        db.addService(service)
                    }
                }

                // Stale rows are deleted only after a successful download; on failure the cache
                // stays as it was.
                serviceIdSet.forEach { db.removeService(it) }

                // The server list is published as received, so unlike the initial value it is not
                // sorted by name.
                _service.value = allServices
            } catch (e: Exception) {
                Log.e("ServiceRepository", "Failed to load services: $e")
            }
        }
    }

    /**
     * Получить услуги конкретного врача (из кеша БД).
     */
    fun getService(doctorId: Int): ArrayList<ServiceModel> = db.getServiceDoctor(doctorId)
}

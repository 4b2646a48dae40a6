package ru.jalnezo.simedpatientcommon.clinics.authentication

import android.app.Application
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.core.api.requests.PatientAuthorizationRequest
import ru.jalnezo.simedpatientcommon.core.entities.AuthenticationDataModel
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository

/**
 * представление общей модели для выполнения авторизации в клинике!
 */
class ClinicAuthViewModel(application: Application): BaseViewModel(application) {
    val TAG = "ClinicAuthViewModel"
    /**
     * Описание текущего состояния авторизации
     */
    private val _auth = MutableStateFlow<AuthenticationDataModel?>(null)
    /**
     * Данные об ошибке при получении данных. Если Null - то нет ошибок
     */
    private val _error = MutableStateFlow<String?>(null)
    /**
     * Для отслеживания GUID авторизации
     */
    private val _actionGUID = MutableStateFlow<String?>(null)
    // --------------------------------------------------------------------------------------- //


    /**
     * Описание текущего состояния авторизации
     */
    val auth = _auth.asStateFlow()
    /**
     * Данные об ошибке при получении данных. Если Null - то нет ошибок
     */
    val error = _error.asStateFlow()
    /**
     * Для отслеживания GUID авторизации
     */
    val actionGUID = _actionGUID.asStateFlow()
    // --------------------------------------------------------------------------------------- //

    /**
     * Получение статуса авторизации пользователя в клинике
     * @param clinicId Идентификатор клиники, в которой выполняется авторизация
     * @param patientId Идентификатор пациента, для которого выполняется авторизация
     * @return Результат авторизации
     */
    private fun getClinicAuthStatus(clinicId: Int, patientId: Int): ClinicAuthStatus {
        val authData = getDb().ReadAllAuthenticationData()
        // The first record matching clinic and patient decides the status, even if later records
        // for the same pair differ. A record with isSuccess set counts as Success whatever
        // isFinished says.
        authData.forEach { model ->
            if (clinicId == model.clinicId && patientId == model.patientId) {
                if (model.isSuccess) {
                    return ClinicAuthStatus.Success
                } else {
                    if (model.isFinished) {
                        return ClinicAuthStatus.Error
                    } else {
                        return ClinicAuthStatus.InProcess
                    }
                }
            }
        }

        // проверка на присутствие штрих кода
        val patientsList = getDb().ReadClinic_Patients(clinicId)
        patientsList.forEach { model ->
            if (model.PatientId == patientId) {
                if (model.Barcode.isNotEmpty()) return ClinicAuthStatus.Success
            }
        }
        return ClinicAuthStatus.None
    }

    // --------------------------------------------------------------------------------------- //
    /**
     * Запуск процедуры авторизации
     * @param clinicId Идентификатор клиники, в которой необходимо выполнить авторизацию
     * @param patientId Идентификатор пациента, для которого выполняется авторизация
     */
    fun start(clinicId: Int, patientId: Int) {
        // Old GUID and error are cleared before the early returns, so observers never see values
        // left from a previous attempt once start is called.
        _actionGUID.value = null
        _error.value = null
        // A clinic that is in process, failed or already authorised blocks a new attempt, so a
        // finished Error record must be cleared before start can run again.
        if (getClinicAuthStatus(clinicId, patientId) != ClinicAuthStatus.None) {
            return
        }

        val clinicRepository = ClinicRepository.getInstance(getApplication())
        val patient = getDb().ReadPatient(patientId)
        if (patient == null) {
            _error.value = "Пользователь не найден"
            return
        }
        val clinic = clinicRepository.getClinic(clinicId)
        if (clinic == null) {
            _error.value = "Ошибка данных. Попробуйте перезапустить приложение"
            return
        }

        val request = PatientAuthorizationRequest(ClinicId = clinic.ClinicId,
            BranchId = clinic.Branches?.get(0)?.branchId,
            Patient = patient)
        // The main user's barcode is written into the patient object read from the database just
        // above, before the request is sent.
        request.Patient.MainPatientCode = getMainUserBarcode()
        getScope().launch {
            try {
                val result = getService().newAuthorization(request)
                // The record is stored with isSuccess and isFinished false, so getClinicAuthStatus
                // reports InProcess for this pair until something else updates it.
                addNewAuthenticationInformation(
                    source = "AuthorizationCheckerService",
                    guid = result.ActionGUID,
                    patientId =  request.Patient.PatientId,
                    clinicId = request.ClinicId,
                    phone = request.Patient.Phone
                )
                // The GUID is published only after the record is saved, so a collector that reads
                // the database on this value finds the entry.
                _actionGUID.value = result.ActionGUID
            } catch (e: Exception) {
                // Any failure, including a network error, ends up only in error; no auth record is
                // written, so the next start call tries again.
                _error.value = e.message
                Log.e(TAG, "Unable to start authorization: $e")
            }
        }
        // --------------------------------------------------------------------------------------- //
    }

    // --------------------------------------------------------------------------------------- //
    /**
     * Обновление текущего состояния авторизации по данным из БД
     * @param clinicId ID клиники, в которой выполняется авторизация
     * @param patientId ID пациента, для которого выполняется авторизация
     */
    fun update(clinicId: Int, patientId: Int) {
        // поиск записи об авторизации с непустым сообщением для указанных клиники и пациента
        val authData = getDb().ReadAllAuthenticationData()
        for (item in authData) {
            // Records with an empty or null message are skipped, so a pending request with no
            // reply yet leaves auth at null.
            if (!item.message.isNullOrEmpty()) {
                if (clinicId == item.clinicId && patientId == item.patientId) {
                    _auth.value = item
                    return
                }
            }
        }
        _auth.value = null
    }

    // --------------------------------------------------------------------------------------- //
    /**
     * Сброс текущего состояния авторизации в начальное положение
     */
    fun reset() {
        _auth.value = null
        _error.value = null
        _actionGUID.value = null
    }
    // --------------------------------------------------------------------------------------- //

    // --------------------------------------------------------------------------------------- //
    /**
     * Добавление вновь созданной информации об авторизации
     */
    private fun addNewAuthenticationInformation(source:String, guid:String, patientId: Int, clinicId: Int, phone:String) {
        if (!findAuthorizationInformation(source, guid, patientId, clinicId, phone)) {
            getDb().AddAuthenticationInformation(source, patientId, clinicId, phone, false, false, guid, "")
        }
    }
    // --------------------------------------------------------------------------------------- //

    // --------------------------------------------------------------------------------------- //
    /**
     * Возвращает признак того, что информация об авторизации в указанной клинике для выбранного
     * пациента существует
     */
    private fun findAuthorizationInformation(source:String, guid:String, patientId: Int, clinicId: Int, phone:String):Boolean {
        val currentItem = AuthenticationDataModel()
        currentItem.source = source
        currentItem.actionGUID = guid
        currentItem.clinicId = clinicId
        currentItem.patientId = patientId
        // Not every field of the stored record is set here, so the match below rests on how
        // AuthenticationDataModel defines equality; if it compares isSuccess, isFinished or the
        // unique key too, an existing record may not be found and a duplicate gets added.
        currentItem.phone = phone

        val authArray = getDb().ReadAuthenticationInformationAt(clinicId, patientId)
        return authArray.any { it == currentItem }
    }
}
// --------------------------------------------------------------------------------------- //

/*
 * Holds the state of a multi-step wizard for booking a clinic reception and works out which page
 * it should show next. The screens write the user's choices through the setters into private
 * MutableStateFlows, which are exposed read-only. The nextPage getter compares those choices
 * against the process type of the chosen service kind. startRecord can seed the flow from a
 * worker, doctor or service id: it loads data in a coroutine, installs a PredefinedValues object
 * and then calls back to navigate. init() clears everything, and the constructor runs it so each
 * fresh instance starts from the same baseline.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import android.app.Application
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.BranchReceptionRecordModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.WorkerReceptionRecordModel
import ru.jalnezo.simedpatientcommon.core.api.requests.GetSpecialitiesRequest
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.core.entities.PromotionRecordType
import ru.jalnezo.simedpatientcommon.core.entities.ServiceKind
import ru.jalnezo.simedpatientcommon.core.entities.ServiceKindProcessType
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel
import ru.jalnezo.simedpatientcommon.core.entities.reception.DateTimeReceptionRecordCell
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel
import ru.jalnezo.simedpatientcommon.utils.DateUtils

/**
 * The BaseViewModel members it uses (scope, service, db, medorgId) are inherited. medorgId here is
 * not the same name as the _medorgId flow set by setMedorganizationId.
 */
class ReceptionRecordViewModel(application: Application) : BaseViewModel(application) {
    private val TAG = "ReceptionRecordModel"

    class PredefinedValues{
        @JvmField var branchId: Int = 0;
        var doctorId: Int = 0;
        var workerId: Int = 0;
        @JvmField var medorgId: Int = 0;
        var services: List<ServiceModel>? = null;
        var workerDoctors: MutableList<Int> = mutableListOf();
        @JvmField var promotionId: Int = 0;
        var messageId: Int = 0;
        @JvmField var reception_kind: Int = 0;
    }

    /**
     * The sentinel -1 in the id flows below means nothing is chosen yet. needSelectWorker and
     * nextPage treat any value of 0 or less as unselected.
     */
    private val _medorgId = MutableStateFlow<Int>(0); val clinicId = _medorgId.asStateFlow()
    private val _branchId = MutableStateFlow<Int>(-1); val branchId = _branchId.asStateFlow()
    private val _doctorId = MutableStateFlow<Int>(-1); val doctorId = _doctorId.asStateFlow()
    private val _workerId = MutableStateFlow<Int>(-1); val workerId = _workerId.asStateFlow()
    private val _selectedServiceKind = MutableStateFlow<ServiceKind?>(null)

    // Предустановленные значения
    private var _predefinedValues = PredefinedValues();
    /**
     * Replaced, never mutated, by setPredefinedValues and init. A reference read earlier keeps
     * pointing at the old object.
     */
    val predefinedValues get() = _predefinedValues

    // Выбранные список свободных ячеек для записи на приём
    private val _selectedReceptionDate = MutableStateFlow<String?>(null); val selectedReceptionRecordDate = _selectedReceptionDate.asStateFlow()
    /**
     * The initial value is null, while init() sets it to an empty list. needSelectDate treats both
     * as unselected.
     */
    private val _selectedReceptionTimeList = MutableStateFlow<List<DateTimeReceptionRecordCell>?>(null); val selectedReceptionRecordTime  = _selectedReceptionTimeList.asStateFlow()
    private val _selectedDoctor = MutableStateFlow<DoctorModel?>(null)
    private val _selectedBranch = MutableStateFlow<BranchReceptionRecordModel?>(null)
    private val _selectedWorker = MutableStateFlow<WorkerReceptionRecordModel?>(null)
    private val _selectedServices = MutableStateFlow<List<ServiceModel>?>(null)
    private val _noServicesFlag = MutableStateFlow(false)
    private val _remoteFlag = MutableStateFlow(false)
    private val _isRecordStarting = MutableStateFlow(false); val isRecordStarting = _isRecordStarting.asStateFlow()
    /**
     * One-based page counter, set to 1 by init().
     */
    private val _currentPageIndex = MutableStateFlow(1)
    private val _recordFinished = MutableStateFlow<Boolean>(false)
    private val _recordConfirmedByUser = MutableStateFlow<Boolean>(false)
    private val _isUserAtRecordConfirmationPage = MutableStateFlow<Boolean>(false)

    val selectedDoctor = _selectedDoctor.asStateFlow()
    val selectedWorker = _selectedWorker.asStateFlow()
    val selectedBranch = _selectedBranch.asStateFlow()
    val selectedServices = _selectedServices.asStateFlow()
    val remoteFlag = _remoteFlag.asStateFlow()
    val noServicesFlag = _noServicesFlag.asStateFlow()
    val pageIndex = _currentPageIndex.asStateFlow()
    val isRecordFinished = _recordFinished.asStateFlow()
    val isRecordConfirmedByUser = _recordConfirmedByUser.asStateFlow()
    val isUserAtConfirmationPage = _isUserAtRecordConfirmationPage.asStateFlow()

    val currentPageIndex get() = _currentPageIndex.value

    // Минимальная дата записи, обозначает минимально возможно время в днях до начала получения услуг/процедур/осмотров
    var minRecordDate: DateTimeHelper? = null
        private set

    /**
     * The JvmName is needed because the property's default JVM getter, getServiceKinds, would
     * clash with the getServiceKinds() function declared below.
     */
    private val _serviceKinds = MutableStateFlow<List<ServiceKind>>(emptyList()); @get:JvmName("getServiceKinds_2") val serviceKinds = _serviceKinds.asStateFlow()
    /**
     * Starts as true, so a screen shows loading until the first getServiceKinds call finishes.
     */
    private val _isServiceKindsLoading = MutableStateFlow<Boolean>(true); val isServiceKindsLoading = _isServiceKindsLoading.asStateFlow()
    private val _serviceKindsError = MutableStateFlow<String?>(null); val serviceKindsError = _serviceKindsError.asStateFlow()

    /**
     * The class needs no other setup: the same reset used between bookings also builds the
     * starting state.
     */
    init {
        init()
    }

    /**
     * Loads the service kinds at most once while the list is non-empty. If the server returns an
     * empty list, the next call requests it again. Errors are logged and put in serviceKindsError.
     * The finally block clears the loading flag whether the call succeeds or fails.
     */
    fun getServiceKinds(){
        if(_serviceKinds.value.isNotEmpty()) return
        _isServiceKindsLoading.value = true
        scope.launch {
            try {
                _serviceKinds.value = service.getServiceKinds(medorgId)
            } catch (ex: Exception) {
                Log.e(TAG, "Unable to load service kinds: ${ex.message}")
                _serviceKindsError.value = ex.message
            } finally {
                _isServiceKindsLoading.value = false;
            }
        }
    }

    fun setServiceKind(serviceKind: ServiceKind){
        _selectedServiceKind.value = serviceKind
    }

    /**
     * Builds a placeholder kind with id 0 and empty strings. It only carries the process type that
     * nextPage branches on. serviceKind therefore reports 0 for it.
     */
    fun setDefaultServiceKind(processType: ServiceKindProcessType = ServiceKindProcessType.WorkerServices){
        _selectedServiceKind.value = ServiceKind(0, "", "", processType);
    }

    /**
     * A null date counts as allowed. Only dates strictly before minRecordDate are rejected. For
     * example, with minRecordDate six days ahead, a date exactly six days ahead passes.
     */
    fun isDateAllowed(date: Date?): Boolean {
        if (date == null)
            return true;

        val minRecordDateValue = minRecordDate;
        if (minRecordDateValue != null)
        {
            if (date < minRecordDateValue.toDate())
                return false;
        }
        return true;
    }

    /**
     * Neither method clamps the index, so callers must keep it within the page range.
     */
    fun incPageIndex() {
        _currentPageIndex.value++;
    }
    fun decPageIndex() {
        _currentPageIndex.value--;
    }

    /**
     * Services count as chosen when the list is non-empty, or when it is an empty non-null list
     * and noServicesFlag is set. A null list always needs selection, whatever the flag says.
     */
    private fun needSelectServices(): Boolean{
        val selectedServicesValue = _selectedServices.value;
        if (selectedServicesValue != null && (selectedServicesValue.isNotEmpty() || _noServicesFlag.value))
            return false;

        return true;
    }
    private fun needSelectBranch(): Boolean{
        return _selectedBranch.value == null;
    }
    /**
     * Checks the id flow rather than the selected worker object, so setSelectedWorker must be used
     * to keep the two in step.
     */
    private fun needSelectWorker(): Boolean{
        return _workerId.value <= 0;
    }
    private fun needSelectDate(): Boolean {
        if (_selectedReceptionDate.value == null || _selectedReceptionTimeList.value.isNullOrEmpty())
            return true;

        return false;
    }

    /**
     * Entry page derived only from the predefined values, checked in priority order. A predefined
     * worker goes to doctor selection. Predefined services go to worker and branch selection. A
     * predefined doctor defers to nextPage. Otherwise the generic start page is used.
     */
    val startPage: RecordPage get() {
        if (predefinedValues.workerId > 0)
            return RecordPage.SelectDoctor;
        if (predefinedValues.services != null && predefinedValues.services!!.isNotEmpty())
            return RecordPage.SelectWorkerAndBranch;
        if (predefinedValues.doctorId > 0)
            return nextPage;

        return RecordPage.StartRecord;
    }

    /**
     * The doctor is always required first. Then the process type sets the order of the other
     * steps: WorkerServices asks for the worker before the services, and ServicesWorker asks for
     * the services before the worker. A null or other type skips both and goes straight to the
     * date. The worker page includes branch selection only when no branch is selected yet.
     */
    val nextPage: RecordPage get() {
        if (_doctorId.value <= 0)
            return RecordPage.SelectDoctor;

        when(_selectedServiceKind.value?.processType){
            ServiceKindProcessType.WorkerServices -> {
                if(needSelectWorker()){
                    if (needSelectBranch())
                        return RecordPage.SelectWorkerAndBranch;
                    else
                        return RecordPage.SelectWorker;
                }
                if(needSelectServices()){
                    return RecordPage.SelectServices;
                }
            }
            ServiceKindProcessType.ServicesWorker -> {
                if(needSelectServices()){
                    return RecordPage.SelectServices;
                }
                if(needSelectWorker()){
                    if (needSelectBranch())
                        return RecordPage.SelectWorkerAndBranch;
                    else
                        return RecordPage.SelectWorker;
                }
            }
            else -> {}
        }
        if (needSelectDate()){
            return RecordPage.SelectDate;
        }
        return RecordPage.ConfirmRecord;
    }

    /**
     * Puts every flow and field back to its starting value, including the predefined values and
     * minRecordDate. _selectedServiceKind and the loaded service kinds are not touched, so they
     * carry over into the next booking.
     */
    fun init(){
        _doctorId.value = -1;
        _branchId.value = -1;
        _workerId.value = -1;
        _noServicesFlag.value = false;
        _remoteFlag.value = false;
        _selectedDoctor.value = null;
        _selectedBranch.value = null;
        _selectedWorker.value = null;
        _selectedServices.value = null;
        _selectedReceptionTimeList.value = listOf();
        _selectedReceptionDate.value = null;
        _medorgId.value = 0;
        _predefinedValues = PredefinedValues();
        minRecordDate = null;
        _currentPageIndex.value = 1;
        _recordFinished.value = false;
        _recordConfirmedByUser.value = false;
        _isUserAtRecordConfirmationPage.value = false;
    }

    /**
     * Parses the chosen date as yyyy-MM-dd in Locale.US. A null date or a parse failure gives the
     * epoch Date(0) instead of throwing.
     */
    fun getReceptionDate(): Date {
        return try {
            val format = SimpleDateFormat("yyyy-MM-dd", Locale.US);
            format.parse(_selectedReceptionDate.value!!)!!;
        } catch (ex: Exception){
            Date(0);
        }
    }

    /**
     * Whole days until the reception, truncated by integer division. A reception 3.5 days away
     * gives 3. A past date, or the Date(0) fallback, gives 0.
     */
    val daysToReception: Long get() {
        val diff = getReceptionDate().time - DateUtils.getCurrentDate().time;
        return if (diff < 0) 0 else diff / MSECS_IN_DAY;
    }


    /**
     * A selected branch with a non-negative id wins. If there is none, a predefined branch above 0
     * is used, and otherwise the branchId flow is used, which is -1 after init().
     */
    val initialSelectedBranchId: Int get() {
        if (selectedBranch.value == null || selectedBranch.value!!.id < 0)
            return if (predefinedValues.branchId > 0) predefinedValues.branchId else branchId.value;
        return selectedBranch.value!!.id;
    }

    /**
     * Each supported type sets isRecordStarting, launches a coroutine, and clears the flag in
     * finally. An unsupported type clears it at once. A null id shows a toast and returns before
     * the flag is touched. Any exception, including the !! checks inside, ends in a toast without
     * navigating.
     */
    fun startRecord(activity: ComponentActivity, recordObjectType: PromotionRecordType, recordObjectId: Int?, sourceType: RecordSourceType, sourceId: Int, navigateToRecordPage: () -> Unit){
        if (recordObjectId == null){
            activity.runOnUiThread {
                Toast.makeText(
                    activity.baseContext,
                    "Невозможно начать запись. Техническая ошибка.",
                    Toast.LENGTH_LONG
                ).show();
            }
            return
        }

        _isRecordStarting.value = true;

        when(recordObjectType){
            PromotionRecordType.Worker -> {
                scope.launch {
                    try {
                        // The worker's DOCT_IDs are copied into workerDoctors. setSelectedWorker
                        // also sets the workerId flow, so needSelectWorker returns false
                        // afterwards.
                        val worker = service.getWorker(medorgId, recordObjectId)

                        val predefinedValues = PredefinedValues()
                        predefinedValues.medorgId = medorgId
                        predefinedValues.workerId = worker.id
                        predefinedValues.branchId = 0
                        predefinedValues.workerDoctors.clear()
                        when (sourceType) {
                            RecordSourceType.Promotion -> predefinedValues.promotionId = sourceId
                            RecordSourceType.Notification -> predefinedValues.messageId = sourceId
                            else -> {}
                        }
                        if (worker.DOCT_IDs != null) {
                            predefinedValues.workerDoctors.addAll(worker.DOCT_IDs!!)
                        }

                        // The predefined values must be installed before navigating, because
                        // startPage reads them on the page being opened.
                        setPredefinedValues(predefinedValues)
                        setSelectedWorker(worker)
                        setDefaultServiceKind();

                        navigateToRecordPage()
                    } catch (ex: Exception) {
                        activity.runOnUiThread {
                            Toast.makeText(
                                activity,
                                "Невозможно начать запись. Проверьте подключение к интернету.",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    } finally {
                        _isRecordStarting.value = false;
                    }
                }
            }
            PromotionRecordType.Doctor -> {
                scope.launch {
                    try {
                        // Only the first doctor returned is used. A null doctors list, an empty
                        // list, or a kind that ServiceKindProcessType.fromInt cannot map throws
                        // here and falls into the catch.
                        val specialitiesInfo = service.getSpecialitiesInfo(GetSpecialitiesRequest(medorgId, listOf(recordObjectId)) )
                        val doctor = specialitiesInfo.doctors!![0]

                        val predefinedValues = PredefinedValues()
                        predefinedValues.medorgId = medorgId
                        predefinedValues.branchId = 0
                        predefinedValues.doctorId = recordObjectId
                        predefinedValues.workerDoctors.clear()
                        predefinedValues.reception_kind = 0
                        when(sourceType){
                            RecordSourceType.Promotion -> predefinedValues.promotionId = sourceId
                            RecordSourceType.Notification -> predefinedValues.messageId = sourceId
                            else -> {}
                        }

                        setPredefinedValues(predefinedValues)
                        setSelectedDoctor(doctor)
                        setDoctorId(recordObjectId)
                        setDefaultServiceKind(ServiceKindProcessType.fromInt(doctor.serviceKind)!!);

                        navigateToRecordPage()
                    } catch (ex: Exception){
                        Log.e(TAG, "Unable to start doctor record: " + ex.message);
                        activity.runOnUiThread {
                            Toast.makeText(
                                activity,
                                "Невозможно начать запись. Проверьте подключение к интернету.",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    } finally {
                        _isRecordStarting.value = false;
                    }
                }
            }
            PromotionRecordType.Service -> {
                scope.launch {
                    try {
                        // After this line, service names the found ServiceModel and no longer the
                        // API member.
                        val service = service.getAllServices(medorgId).find { it.id == recordObjectId }
                        if(service != null){
                            // The doctor comes from the local db, not the server, using the
                            // service's doct_id.
                            val doctor = db.getDoctor(service.doct_id)
                            val predefinedValues = PredefinedValues()
                            predefinedValues.medorgId = medorgId
                            predefinedValues.branchId = 0
                            predefinedValues.doctorId = service.doct_id
                            predefinedValues.workerDoctors.clear()
                            // With the service in predefinedValues, setPredefinedValues also
                            // computes minRecordDate from its day_to_prepare.
                            predefinedValues.services = listOf(service)
                            predefinedValues.reception_kind = 0
                            when(sourceType){
                                RecordSourceType.Promotion -> predefinedValues.promotionId = sourceId
                                RecordSourceType.Notification -> predefinedValues.messageId = sourceId
                                else -> {}
                            }

                            setPredefinedValues(predefinedValues)
                            setBranchId(0)
                            setSelectedDoctor(doctor)
                            setDefaultServiceKind();

                            navigateToRecordPage()
                        } else {
                            // If no service matches the id, the wizard still opens, with only the
                            // clinic and source ids set, so startPage falls through to the start
                            // page.
                            val predefinedValues = PredefinedValues()
                            predefinedValues.medorgId = medorgId
                            predefinedValues.branchId = 0
                            predefinedValues.reception_kind = 0
                            when(sourceType){
                                RecordSourceType.Promotion -> predefinedValues.promotionId = sourceId
                                RecordSourceType.Notification -> predefinedValues.messageId = sourceId
                                else -> {}
                            }

                            setPredefinedValues(predefinedValues)

                            navigateToRecordPage()
                        }
                    } catch (ex: Exception){
                        activity.runOnUiThread {
                            Toast.makeText(
                                activity.baseContext,
                                "Невозможно начать запись. Проверьте подключение к интернету.",
                                Toast.LENGTH_LONG
                            ).show();
                        }
                    } finally {
                        _isRecordStarting.value = false;
                    }
                }
            }
            else -> {
                _isRecordStarting.value = false;
            }
        }
    }

    fun setMedorganizationId(medorgId: Int){
        _medorgId.value = medorgId
    }

    /**
     * minRecordDate is computed from the new services before the object is swapped in. When no
     * service needs preparation days, any earlier minRecordDate is left unchanged here.
     */
    private fun _setPredefinedValues(predefinedValues: PredefinedValues){
        setMinRecordDate(predefinedValues.services);
        _predefinedValues = predefinedValues
    }

    fun setPredefinedValues(predefinedValues: PredefinedValues){
        _setPredefinedValues(predefinedValues);
    }

    /**
     * Takes the largest positive day_to_prepare and sets the minimum to today plus that many days
     * plus one. For example, services needing 2 and 5 days give now + 6 days. If no service needs
     * preparation, the method does nothing.
     */
    private fun setMinRecordDate(services: List<ServiceModel>?){
        var maxDaysToPrepare: Int = 0
        services?.let {
            for(service in it){
                if (service.day_to_prepare > 0)
                    maxDaysToPrepare = maxDaysToPrepare.coerceAtLeast(service.day_to_prepare);
            }
        }
        if (maxDaysToPrepare > 0)
            minRecordDate = DateTimeHelper().setTime(
                Date(DateUtils.getCurrentDate().time + (1 + maxDaysToPrepare).toLong() * 1000 * 60 * 60 * 24)
            );
    }

    fun setBranchId(branchId: Int){
        _branchId.value = branchId
    }

    fun setSelectedBranch(branch: BranchReceptionRecordModel?){
        _selectedBranch.value = branch
    }

    fun setSelectedDoctor(doctor: DoctorModel?){
        _selectedDoctor.value = doctor
    }

    fun setDoctorId(doctorId: Int){
        _doctorId.value = doctorId
    }

    /**
     * A null worker resets the id to -1, so nextPage asks for a worker again.
     */
    fun setSelectedWorker(worker: WorkerReceptionRecordModel?){
        _workerId.value = worker?.id ?: -1
        _selectedWorker.value = worker
    }

    fun setSelectedReceptionDate(date: String?){
        _selectedReceptionDate.value = date
    }

    fun setSelectedTimeList(timeList: List<DateTimeReceptionRecordCell>?){
        _selectedReceptionTimeList.value = timeList
    }

    /**
     * minRecordDate is cleared before being recomputed. A service list with no preparation days
     * therefore removes any earlier minimum, unlike setPredefinedValues.
     */
    fun setSelectedServices(services: List<ServiceModel>?){
        _selectedServices.value = services
        minRecordDate = null
        setMinRecordDate(services);
    }

    fun setNoServicesFlag(noServicesFlag: Boolean){
        _noServicesFlag.value = noServicesFlag
    }

    fun setRemoteFlag(remoteFlag: Boolean){
        _remoteFlag.value = remoteFlag;
    }

    fun setRecordFinished(on: Boolean = true){
        _recordFinished.value = on;
    }

    fun setRecordConfirmedByUser(on: Boolean){
        _recordConfirmedByUser.value = on;
    }

    fun setUserAtConfirmationPage(on: Boolean){
        _isUserAtRecordConfirmationPage.value = on;
    }

    /**
     * Maps the remote flag to the kind code sent for the reception: 2 when remote, 1 otherwise.
     */
    val receptionKind: Int get() {
        return if (_remoteFlag.value) 2 else 1;
    }

    /**
     * Gives 0 when no kind has been chosen, and also for the placeholder built by
     * setDefaultServiceKind.
     */
    val serviceKind: Int get() {
        return _selectedServiceKind.value?.id ?: 0;
    }
}

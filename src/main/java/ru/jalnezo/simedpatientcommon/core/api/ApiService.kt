/*
 * Declares, as a Retrofit interface, the HTTP calls the patient app makes to its clinic backend.
 * These cover sign-in and registration; clinic, branch, doctor, service and timetable lookups;
 * appointment records and orders; document signing; feedback threads; notifications; and
 * promotions. Retrofit builds the implementation at runtime: it fills each {NAME} placeholder from
 * the matching @Path argument, appends @Query arguments, and serialises @Body objects with the
 * converter the Retrofit instance was built with. Suspend methods with a plain return type hand
 * back the decoded body and throw an HttpException on a non-2xx status, so callers need to catch
 * it. checkToken returns a Response and getToken returns a Call, and both behave differently from
 * the rest.
 */
package ru.jalnezo.simedpatientcommon.core.api

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.UserRecords
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.BranchReceptionRecordModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.WorkerReceptionRecordModel
import ru.jalnezo.simedpatientcommon.clinics.faq.model.FAQDataModel
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ChatMessage
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemCategory
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemInfo
import ru.jalnezo.simedpatientcommon.core.api.requests.AddMessageToProblemRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.AddToAppDataRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.CancelRecordRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.CheckActionForMobileRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.CheckActionsForMobileRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.CodeConfirmationRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ConfirmDeleteUserRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ConfirmForgotPasswordRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ConfirmRecordMobileRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ConfirmRecordRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.CreateInternetRecordRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.CreateOrderRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.CreateProblemRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.DeleteMessagesRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.DeleteUserRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ForgotPasswordRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.FreeDaysAllMedicByWorkersForServicesRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetClientCardInfoRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetDMSPoliciesRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetFromAppDataRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetInsuranceOrganizationsRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetMedicalDataRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetMessageRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetMessagesRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetOptionsRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetProblemMessageRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetProblemRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetProblemsListRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetPromotionContentItemRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetPromotionRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetPromotionsRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetSpecialitiesRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetTransferDataRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetWorkerCellsForServicesRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetWorkerCellsRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.HasActiveDMSPolicyRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.IRCreateOrderRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.MarkMessageAsReadedRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.MarkMessagesAsReadedRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.MedorgInfoRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.OnCreateRecordFromMessageRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.OnCreateRecordFromPromotionRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.OnGoToRecordFromMessageRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.OnGoToRecordFromPromotionRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.OnShowPromotionRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.PatientAuthorizationRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.PersonContractRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.PersonalAgreementRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.PhoneConfirmationRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.PrepareInternetEntryBasketRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ReceptionRecordByDocumentRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ReceptionRecordRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ReceptionRecordsRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.RegisterDeviceRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SendDMSPolicyRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SendIdentityDataRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SetReviewRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SignDocumentConfirmationRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SignDocumentRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SignPersonDogovorRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SignReceptionDocumentRequest
import ru.jalnezo.simedpatientcommon.core.api.responses.AddMessageToProblemResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.CheckActionsForMobileResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.CheckAuthorizationResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.CodeConfirmationResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.ConfirmForgotPasswordResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.ConfirmRecordMobileResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.CreateActionResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.CreateInternetRecordResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.CreateOrderResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.CreateProblemResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.DeleteUserResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.ForgotPasswordResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.FreeDaysAllMedicByWorkersResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.GetAllMedicForServiceRequest
import ru.jalnezo.simedpatientcommon.core.api.responses.GetClientCardInfoResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.GetDMSPoliciesResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.GetFromAppDataResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.GetInsuranceOrganizationsResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.GetMessagesResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.GetOptionsResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.GetProblemsInfoResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.GetProblemsListResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.GetPromotionsResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.GetSpecialitiesResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.GetTransferDataResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.GetWorkerCellsResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.HasActiveDMSPolicyResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.PatientAuthorizationResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.PersonContractResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.PersonalAgreementResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.PhoneConfirmationResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.PrepareInternetEntryBasketResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.ReceptionRecordsResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.SignDocumentConfirmationRequestResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.SignDocumentResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.WorkerListResponse
import ru.jalnezo.simedpatientcommon.core.entities.ActionGUID
import ru.jalnezo.simedpatientcommon.core.entities.BranchesDataModel
import ru.jalnezo.simedpatientcommon.core.entities.ClientGUID
import ru.jalnezo.simedpatientcommon.core.entities.ClinicsDataModel
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.core.entities.MedicalCardServiceType
import ru.jalnezo.simedpatientcommon.core.entities.Promotion
import ru.jalnezo.simedpatientcommon.core.entities.PromotionContentItem
import ru.jalnezo.simedpatientcommon.core.entities.ServiceKind
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel
import ru.jalnezo.simedpatientcommon.core.entities.TokenModel
import ru.jalnezo.simedpatientcommon.notifications.models.Message

/**
 * Each member maps to one endpoint. Paths that start with a slash resolve from the host root of
 * the base URL. The two without a leading slash, getSpecialities and getClientCardInfo, resolve
 * relative to the base URL's own path, so they only reach the same place when the base URL has no
 * path segment.
 */
interface ApiService {
    /**
     * Declares a literal Authorization header with the value none on this call. Every method
     * annotated this way sends that header, while methods without the annotation declare no
     * Authorization header of their own.
     */
    @Headers("Authorization: none")
    @POST("/api/registration/CheckAuthorization")
    suspend fun checkAuthorization(
        @Body request: ActionGUID
    ): CheckAuthorizationResponse

    /**
     * Carries the none Authorization header, as does registerPhoneConfirm below, the other call in
     * the Mobile phone-confirmation pair.
     */
    @Headers("Authorization: none")
    @POST("/api/Mobile/PhoneConfirmationSec")
    suspend fun registerPhoneRequest(
        @Body request: PhoneConfirmationRequest
    ): PhoneConfirmationResponse

    @Headers("Authorization: none")
    @POST("/api/Mobile/CodeConfirmation")
    suspend fun registerPhoneConfirm(
        @Body request: CodeConfirmationRequest
    ): CodeConfirmationResponse

    /**
     * Sends the none Authorization header, like the registration calls above it.
     */
    @Headers("Authorization: none")
    @POST("/api/mobile/ForgotPasswordSec")
    suspend fun resetPasswordRequest(
        @Body request: ForgotPasswordRequest
    ): ForgotPasswordResponse

    /**
     * Unlike resetPasswordRequest just above, this declares no fixed Authorization header.
     */
    @POST("/api/Mobile/ConfirmForgotPassword")
    suspend fun resetPasswordConfirm(
        @Body request: ConfirmForgotPasswordRequest
    ): ConfirmForgotPasswordResponse

    /**
     * A GET with the organisation id in the path: for example, id 12 requests /api/faq/get/12. The
     * body is decoded straight into FAQDataModel with no wrapper type.
     */
    @GET("/api/faq/get/{MEDORG_ID}")
    suspend fun getFAQ(
        @Path("MEDORG_ID") id: Int
    ): FAQDataModel

    /**
     * Both ClientProfile send calls return CreateActionResponse. So do getMedicalData,
     * signPersonContract, cancelReception and signReceptionDocument, which lets callers share one
     * way of handling that result.
     */
    @POST("/api/ClientProfile/SendDMSPolicy")
    suspend fun sendDMSPolicy(
        @Body request: SendDMSPolicyRequest
    ): CreateActionResponse

    @POST("/api/ClientProfile/SendIdentityData")
    suspend fun sendClientIdentityData(
        @Body request: SendIdentityDataRequest
    ): CreateActionResponse

    /**
     * The JSON array is decoded directly into a List, so an empty array gives an empty list rather
     * than an error.
     */
    @GET("/api/Web/serviceKind/{MEDORG_ID}")
    suspend fun getServiceKinds(
        @Path("MEDORG_ID") medorgId: Int
    ): List<ServiceKind>

    /**
     * SOURCE=2 is written into the URL template as a static query, so every call sends it. With
     * medorgId 7 the request is /api/Web/allService/7/?SOURCE=2. getServices uses the same prefix
     * with a doctor id and sends SOURCE as an ordinary parameter instead.
     */
    @GET("/api/Web/allService/{MEDORG_ID}/?SOURCE=2")
    suspend fun getAllServices(
        @Path("MEDORG_ID") medorgId: Int
    ): List<ServiceModel>

    /**
     * Kotlin default values still go onto the wire, because Retrofit sends every non-null
     * argument. Called with only medorgId 5, the request is
     * allSpecForBranch/5/0/?RECEPTION_KIND=0&SERVICE_KIND=0. This relative path has no leading
     * slash.
     */
    @GET("api/Web/allSpecForBranch/{MEDORG_ID}/{BRA_ID}/")
    suspend fun getSpecialities(
        @Path("MEDORG_ID") medorgId: Int,
        @Path("BRA_ID") branchId: Int = 0,
        @Query("RECEPTION_KIND") receptionKind: Int = 0,
        @Query("SERVICE_KIND") serviceKind: Int = 0
    ): List<DoctorModel>

    /**
     * All five query parameters are sent on every call. With medorgId 5, doctId 3 and the
     * defaults, the URL is
     * /api/Web/allService/5/3?SOURCE=2&WORK_ID=0&RECEPTION_KIND=0&BRANCH_ID=0&SERVICE_KIND=0.
     */
    @GET("/api/Web/allService/{MEDORG_ID}/{DOCT_ID}")
    suspend fun getServices(
        @Path("MEDORG_ID") medorgId: Int,
        @Path("DOCT_ID") doctId: Int,
        @Query("SOURCE") source: Int = 2,
        @Query("WORK_ID") workId: Int = 0,
        @Query("RECEPTION_KIND") receptionKind: Int = 0,
        @Query("BRANCH_ID") branchId: Int = 0,
        @Query("SERVICE_KIND") serviceKind: Int = 0
    ): List<ServiceModel>

    /**
     * Takes the organisation and doctor ids in the path. RECEPTION_KIND defaults to 0 when the
     * caller leaves it out, and the body decodes into a list of branch models.
     */
    @GET("/api/Web/clinic/{MEDORG_ID}/{DOCT_ID}")
    suspend fun getBranchesForDoctor(
        @Path("MEDORG_ID") medorgId: Int,
        @Path("DOCT_ID") doctorId: Int,
        @Query("RECEPTION_KIND") receptionKind: Int = 0
    ): List<BranchReceptionRecordModel>

    /**
     * All three ids are path segments with no defaults, so each must be supplied. Only
     * RECEPTION_KIND has a default.
     */
    @GET("/api/Web/allmedicdesc/{MEDORG_ID}/{BRA_ID}/{DOCT_ID}")
    suspend fun getWorkersInClinic(
        @Path("MEDORG_ID") medorgId: Int,
        @Path("BRA_ID") branchId: Int,
        @Path("DOCT_ID") doctorId: Int,
        @Query("RECEPTION_KIND") receptionKind: Int = 0
    ): List<WorkerReceptionRecordModel>

    @FormUrlEncoded
    @Headers(
        "Authorization: none",
        "Content-Type: application/x-www-form-urlencoded; charset=UTF-8"
    )
    /**
     * This is not a suspend function. It returns an unsent Call, so nothing goes over the network
     * until the caller runs execute() (which blocks) or enqueue(), and a Call can be run only
     * once. Because grantType comes first and has a default, callers must pass username and
     * password as named arguments to keep that default.
     */
    @POST("/token")
    fun getToken(
        @Field("grant_type") grantType: String = "password",
        @Field("username") username: String,
        @Field("password") password: String
    ): Call<TokenModel>

    @FormUrlEncoded
    @Headers(
        "Authorization: none",
        "Content-Type: application/x-www-form-urlencoded; charset=UTF-8"
    )
    /**
     * The coroutine form of getToken, with the same fields and headers. It suspends instead of
     * blocking and throws on a non-2xx status, rather than leaving the status for the caller to
     * read.
     */
    @POST("/token")
    suspend fun getTokenAsync(
        @Field("grant_type") grantType: String = "password",
        @Field("username") username: String,
        @Field("password") password: String
    ): TokenModel

    /**
     * Fetches one worker by organisation and worker id. It decodes into the same model that
     * getWorkersInClinic and getWorkersForService return in their lists.
     */
    @GET("/api/Web/medic/{MEDORG_ID}/{WORK_ID}")
    suspend fun getWorker(
        @Path("MEDORG_ID") medorgId: Int,
        @Path("WORK_ID") workerId: Int
    ): WorkerReceptionRecordModel

    @POST("/api/mobile/medorg/{id}")
    suspend fun getClinics(
        @Body request: ClientGUID,
        @Path("id") medorgId: Int
    ): ClinicsDataModel

    /**
     * Same shape as getClinics, differing only in the path and the decoded type.
     */
    @POST("/api/mobile/medorgbranches/{id}")
    suspend fun getBranches(
        @Body request: ClientGUID,
        @Path("id") medorgId: Int
    ): BranchesDataModel

    @POST("/api/Web/getSpecialities")
    suspend fun getSpecialitiesInfo(
        @Body request: GetSpecialitiesRequest
    ): GetSpecialitiesResponse

    @POST("/api/Mobile/Workers")
    suspend fun getWorkers(
        @Body request: MedorgInfoRequest
    ): WorkerListResponse

    /**
     * This and checkAction below take different request types, one for several actions and one for
     * a single action, but both decode into CheckActionsForMobileResponse.
     */
    @POST("/api/action/CheckActionsForMobile")
    suspend fun checkActions(
        @Body request: CheckActionsForMobileRequest
    ): CheckActionsForMobileResponse

    @POST("/api/action/CheckActionForMobile")
    suspend fun checkAction(
        @Body request: CheckActionForMobileRequest
    ): CheckActionsForMobileResponse

    /**
     * Has no leading slash, so it resolves against the base URL's path instead of the host root.
     */
    @POST("api/ClientProfile/ClientCardInfo")
    suspend fun getClientCardInfo(
        @Body request: GetClientCardInfoRequest
    ): GetClientCardInfoResponse

    @POST("/api/ClientProfile/GetInsuranceOrganizations")
    suspend fun getInsuranceOrganizations(
        @Body request: GetInsuranceOrganizationsRequest
    ): GetInsuranceOrganizationsResponse

    /**
     * Policies, insurance organisations and the active-policy check each post their own request
     * type to a ClientProfile path and get back a matching response type.
     */
    @POST("/api/ClientProfile/GetDMSPolicies")
    suspend fun getUserDMSPolicies(
        @Body request: GetDMSPoliciesRequest
    ): GetDMSPoliciesResponse

    @POST("/api/ClientProfile/HazActiveDMSPolicy")
    suspend fun checkActiveDMSPolicy(
        @Body request: HasActiveDMSPolicyRequest
    ): HasActiveDMSPolicyResponse

    /**
     * Timetable cells, requested with a body. getWorkerCellsForServices below decodes into the
     * same GetWorkerCellsResponse from a request built around services.
     */
    @POST("/api/Web/WorkerCells")
    suspend fun getWorkerCells(
        @Body request: GetWorkerCellsRequest
    ): GetWorkerCellsResponse

    /**
     * The SignDocumentSec and SignDocumentConfirmation paths form a pair, each with its own
     * request and response types.
     */
    @POST("/api/mobile/SignDocumentSec")
    suspend fun requestSignDocumentConfirmationCode(
        @Body request: SignDocumentRequest
    ): SignDocumentResponse

    @POST("/api/mobile/SignDocumentConfirmation")
    suspend fun sendSignDocumentConfirmationCode(
        @Body request: SignDocumentConfirmationRequest
    ): SignDocumentConfirmationRequestResponse

    /**
     * Returns Response<Unit>, so a 401 or any other non-2xx status does not throw. The caller
     * reads code() or isSuccessful, and any body is discarded. Network failures still throw.
     */
    @GET("/api/values")
    suspend fun checkToken(): Response<Unit>

    /**
     * Carries the none Authorization header, unlike requestPersonContract, the other printForm
     * call.
     */
    @Headers("Authorization: none")
    @POST("/api/printForm/PersonalAgreement")
    suspend fun getPersonalAgreement(
        @Body request: PersonalAgreementRequest
    ): PersonalAgreementResponse

    @POST("/api/reception/GetMedicalData")
    suspend fun getMedicalData(
        @Body request: GetMedicalDataRequest
    ): CreateActionResponse

    /**
     * Carries the none Authorization header, as checkAuthorization does.
     */
    @Headers("Authorization: none")
    @POST("/api/registration/authorization")
    suspend fun newAuthorization(
        @Body request: PatientAuthorizationRequest
    ): PatientAuthorizationResponse

    /**
     * Overloaded with the ReceptionRecordByDocument variant further down. Kotlin picks the
     * overload by request type, and both decode into ReceptionRecord.
     */
    @POST("/api/reception/ReceptionRecord")
    suspend fun getUserReceptionRecord(
        @Body request: ReceptionRecordRequest
    ): ReceptionRecord

    @POST("/api/system/AddToAppData")
    suspend fun addToAppData(
        @Body request: AddToAppDataRequest
    ): ResponseBody

    @POST("/api/system/GetFromAppData")
    suspend fun getFromAppData(
        @Body request: GetFromAppDataRequest
    ): GetFromAppDataResponse

    /**
     * Options and app data share the /api/system prefix. GetOptions and GetFromAppData decode
     * typed responses, while AddToAppData returns raw content.
     */
    @POST("/api/system/GetOptions")
    suspend fun getOptions(
        @Body request: GetOptionsRequest
    ): GetOptionsResponse

    /**
     * Takes no arguments and no body. It is a plain GET whose JSON array becomes the list.
     */
    @GET("/api/Web/medicalCardServiceType")
    suspend fun getEMRTypes(): List<MedicalCardServiceType>

    /**
     * Order creation under /api/Web carries the none Authorization header. createReceptionOrder
     * under /api/reception does not, and it takes a different request type.
     */
    @Headers("Authorization: none")
    @POST("/api/Web/CreateOrder")
    suspend fun createWebOrder(
        @Body request: IRCreateOrderRequest
    ): CreateOrderResponse

    /**
     * Shares its name with the POST form below. This GET takes two path ids and decodes the body
     * into a String, while the POST takes a request object; Kotlin chooses between them by
     * argument types.
     */
    @GET("/api/Web/confirmationMobile/{MEDORG_ID}/{IDR}")
    suspend fun confirmRecord(
        @Path("MEDORG_ID") medorgId: Int,
        @Path("IDR") idr: Int
    ): String

    @POST("/api/Web/confirmRecordMobile")
    suspend fun confirmRecord(
        @Body request: ConfirmRecordMobileRequest
    ): ConfirmRecordMobileResponse

    /**
     * Posts the new record request and decodes CreateInternetRecordResponse. Confirmation is a
     * separate call through the confirmRecord overloads above.
     */
    @POST("/api/Web/createRecordMobile")
    suspend fun createRecord(
        @Body request: CreateInternetRecordRequest
    ): CreateInternetRecordResponse

    /**
     * Returns the contract print form. signPersonContract below posts its own request type and
     * returns CreateActionResponse.
     */
    @POST("/api/printForm/PersonContract")
    suspend fun requestPersonContract(
        @Body request: PersonContractRequest
    ): PersonContractResponse

    @POST("/api/ClientProfile/SignPersonDogovor")
    suspend fun signPersonContract(
        @Body request: SignPersonDogovorRequest
    ): CreateActionResponse

    /**
     * Posts the same request type as getUserReceptionRecords below, to the same path apart from
     * the trailing slash. It decodes into ReceptionRecordsResponse instead of UserRecords, so
     * callers choose by the model they need.
     */
    @POST("/api/reception/UserRecords/")
    suspend fun getUserRecords(
        @Body request: ReceptionRecordsRequest
    ): ReceptionRecordsResponse

    @POST("/api/reception/UserRecords")
    suspend fun getUserReceptionRecords(
        @Body request: ReceptionRecordsRequest
    ): UserRecords

    /**
     * The body-based counterpart of getWorkersInClinic, returning the same worker model list.
     */
    @POST("/api/Web/allMedicForServicesDesc")
    suspend fun getWorkersForService(
        @Body request: GetAllMedicForServiceRequest
    ): List<WorkerReceptionRecordModel>

    @POST("/api/Web/WorkerCellsForServices")
    suspend fun getWorkerCellsForServices(
        @Body request: GetWorkerCellsForServicesRequest
    ): GetWorkerCellsResponse

    /**
     * Parameters are in snake_case, and RECEPTION_KIND has no default here, so every caller must
     * pass it. The ids fill the path in the order organisation, branch, doctor, worker.
     */
    @GET("/api/Web/firstFreeDaysAllMedicByWorkers/{MEDORG_ID}/{BRA_ID}/{DOCT_ID}/{WORK_ID}")
    suspend fun getFirstFreeDayForWorker(
        @Path("MEDORG_ID") medorg_id: Int,
        @Path("BRA_ID") branch_id: Int,
        @Path("DOCT_ID") doctor_id: Int,
        @Path("WORK_ID") worker_id: Int,
        @Query("RECEPTION_KIND") reception_kind: Int
    ): FreeDaysAllMedicByWorkersResponse

    /**
     * Returns the same response type as the GET form above, with the search criteria moved into a
     * body.
     */
    @POST("/api/Web/firstFreeDaysAllMedicByWorkersForServices")
    suspend fun getFirstFreeDayForWorkerAndServices(
        @Body request: FreeDaysAllMedicByWorkersForServicesRequest
    ): FreeDaysAllMedicByWorkersResponse

    /**
     * The second getUserReceptionRecord overload, selected when a ReceptionRecordByDocumentRequest
     * is passed.
     */
    @POST("/api/reception/ReceptionRecordByDocument")
    suspend fun getUserReceptionRecord(
        @Body request: ReceptionRecordByDocumentRequest
    ): ReceptionRecord

    /**
     * Cancellation returns the shared CreateActionResponse rather than a type of its own.
     */
    @POST("/api/reception/CancelRecord")
    suspend fun cancelReception(
        @Body request: CancelRecordRequest
    ): CreateActionResponse

    /**
     * Posts to the /api/reception order path and decodes the same CreateOrderResponse as
     * createWebOrder.
     */
    @POST("/api/reception/CreateOrder")
    suspend fun createReceptionOrder(
        @Body requeset: CreateOrderRequest
    ): CreateOrderResponse

    @POST("/api/reception/PrepareInternetEntryBasket")
    suspend fun prepareReceptionBasket(
        @Body request: PrepareInternetEntryBasketRequest
    ): PrepareInternetEntryBasketResponse

    @POST("/api/reception/GetTransferData")
    suspend fun getTransferData(
        @Body request: GetTransferDataRequest
    ): GetTransferDataResponse

    /**
     * Review, signing and confirmation calls under /api/reception return either
     * CreateActionResponse or a raw body. The raw-body ones leave any parsing to the caller.
     */
    @POST("/api/reception/SetReview")
    suspend fun setReceptionReview(
        @Body request: SetReviewRequest
    ): ResponseBody

    @POST("/api/reception/SignReceptionDocument")
    suspend fun signReceptionDocument(
        @Body request: SignReceptionDocumentRequest
    ): CreateActionResponse

    @POST("/api/reception/ConfirmRecord")
    suspend fun userConfirmRecord(
        @Body request: ConfirmRecordRequest
    ): ResponseBody

    /**
     * Account deletion spans two paths. DeleteUser decodes DeleteUserResponse, while
     * ConfirmDeleteUser returns only the raw body.
     */
    @POST("/api/Mobile/DeleteUser")
    suspend fun deleteUserRequest(
        @Body request: DeleteUserRequest
    ): DeleteUserResponse

    @POST("/api/Mobile/ConfirmDeleteUser")
    suspend fun deleteUserConfirm(
        @Body request: ConfirmDeleteUserRequest
    ): ResponseBody

    @POST("/api/feedback/CreateProblem")
    suspend fun createFeedbackProblem(
        @Body request: CreateProblemRequest
    ): CreateProblemResponse

    @POST("/api/feedback/AddMessageToProblem")
    suspend fun addFeedbackMessage(
        @Body request: AddMessageToProblemRequest
    ): AddMessageToProblemResponse

    /**
     * A GET keyed by organisation id in the path, returning the category list directly.
     */
    @GET("/api/feedback/Categories/{MEDORG_ID}")
    suspend fun getFeedbackCategories(
        @Path("MEDORG_ID") id: Int
    ): List<ProblemCategory>

    /**
     * This and getProblemList both take GetProblemsListRequest. They post to GetProblemsInfo and
     * GetProblemsList respectively and decode into different response types.
     */
    @POST("/api/feedback/GetProblemsInfo")
    suspend fun getProblemsShortList(
        @Body request: GetProblemsListRequest
    ): GetProblemsInfoResponse

    @POST("/api/feedback/GetProblemsList")
    suspend fun getProblemList(
        @Body request: GetProblemsListRequest
    ): GetProblemsListResponse

    @POST("/api/feedback/GetProblem")
    suspend fun getProblemInfo(
        @Body request: GetProblemRequest
    ): ProblemInfo

    @POST("/api/feedback/GetMessage")
    suspend fun getProblemMessage(
        @Body request: GetProblemMessageRequest
    ): ChatMessage

    /**
     * The feedback path uses the singular MarkMessageAsReaded with its own request type.
     * Notifications use the plural MarkMessagesAsReaded with a different request type.
     */
    @POST("/api/feedback/MarkMessageAsReaded")
    suspend fun markFeedbackMessageAsRead(
        @Body request: MarkMessageAsReadedRequest
    ): ResponseBody

    /**
     * The notification list, a single notification and the mark-read and delete calls all post
     * bodies under /api/notification. Only the first two decode typed results.
     */
    @POST("/api/notification/GetMessages")
    suspend fun getNotifications(
        @Body request: GetMessagesRequest
    ): GetMessagesResponse

    @POST("/api/notification/GetMessage")
    suspend fun getNotification(
        @Body request: GetMessageRequest
    ): Message

    @POST("/api/notification/MarkMessagesAsReaded")
    suspend fun markNotificationAsRead(
        @Body request: MarkMessagesAsReadedRequest
    ): ResponseBody

    @POST("/api/notification/DeleteMessages")
    suspend fun deleteNotifications(
        @Body request: DeleteMessagesRequest
    ): ResponseBody

    /**
     * Returns the raw body. The request type carries whatever device data the caller supplies.
     */
    @POST("/api/system/RegisterDevice")
    suspend fun registerDevice(
        @Body request: RegisterDeviceRequest
    ): ResponseBody

    /**
     * The list, one promotion and one content item each decode into their own type from a
     * body-only POST.
     */
    @POST("/api/promotion/GetPromotions")
    suspend fun getPromotions(
        @Body request: GetPromotionsRequest
    ): GetPromotionsResponse

    @POST("/api/promotion/GetPromotion")
    suspend fun getPromotion(
        @Body request: GetPromotionRequest
    ): Promotion

    @POST("/api/promotion/GetPromotionContentItem")
    suspend fun getPromotionContentItem(
        @Body request: GetPromotionContentItemRequest
    ): PromotionContentItem

    /**
     * OnShowPromotion and the record event calls after it return raw bodies. Their path segments
     * are sent exactly as written, including the lower-case onCreateRecordFromPromotion.
     */
    @POST("/api/promotion/OnShowPromotion")
    suspend fun onShowPromotion(
        @Body request: OnShowPromotionRequest
    ): ResponseBody

    @POST("/api/promotion/OnGoToRecordFromPromotion")
    suspend fun onGoToRecordFromPromotion(
        @Body request: OnGoToRecordFromPromotionRequest
    ): ResponseBody

    @POST("/api/promotion/onCreateRecordFromPromotion")
    suspend fun onCreateRecordFromPromotion(
        @Body request: OnCreateRecordFromPromotionRequest
    ): ResponseBody

    /**
     * The notification-side record events mirror the promotion ones, using their own request types
     * under /api/notification.
     */
    @POST("/api/notification/onGoToRecordFromMessage")
    suspend fun onGoToRecordFromMessage(
        @Body request: OnGoToRecordFromMessageRequest
    ): ResponseBody

    @POST("/api/notification/onCreateRecordFromMessage")
    suspend fun onCreateRecordFromMessage(
        @Body request: OnCreateRecordFromMessageRequest
    ): ResponseBody
}

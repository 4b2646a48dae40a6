/*
 * Names setting keys by raw integer code, with no lookup from a code back to a constant.
 */
package ru.jalnezo.simedpatientcommon.core.constants

enum class SettingType(val raw: Int) {
    AllowRecordWithoutServices(0),
    ConferenceLinkIntervalAvailability(1),
    AllowRecordForAllClinic(2),
    AllowOnlinePayment(3),
    UseMedicalRecords(4),
    PhoneValidationMode(5),
    UseMainPatientCard(6),
    BannerLinearListCellType(7),
    ConfirmationRecordDialogStructure2(8),
    /**
     * Codes jump here from 8 to 110 and then run to 115.
     */
    UseEDocumentSigning(110),
    UseLongPersonContract(111),
    MaxAgeForLegalPersonNeeded(112),
    RequireScrollToBottomContractForSigning(113),
    DenyCancelReceptionRecordHourCount(114),
    UseDMSPolicies(115)
}

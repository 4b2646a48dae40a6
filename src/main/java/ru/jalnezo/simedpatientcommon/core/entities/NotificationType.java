/*
 * Lists the kinds of notification. NotificationApp parcels a constant by its name, so renaming one
 * breaks reading it back.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

public enum NotificationType {
    Unknown,
    AuthorizationResult,
    RegistrationResult,
    Notification,
    Mailing,
    ReceptionRecord,
    SiMedMobileProblem,
    MedicalRecord,
    Action,
    DocumentForReview,
    ReceptionRecordReminder,
    DocumentForReviewAdvanced,
    SignContractResult,
    SignReceptionDocumentResult
}
//SiMedMobileProblem – проблема с приложением.

/*
 * Seven page identifiers, StartRecord through ConfirmRecord; ordinal follows declaration order.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record;

public enum  RecordPage {
    StartRecord,
    SelectDoctor,
    SelectWorker,
    SelectWorkerAndBranch,
    SelectDate,
    SelectServices,
    ConfirmRecord
}

/*
 * Mutable holder of a barcode, clinic id and phone, embedded in PatientAction.
 */
package ru.jalnezo.simedpatientcommon.core.actions.models;

public class ActionSourceData {
    public String Barcode;
    public int ClinicId;
    public String Phone;
}

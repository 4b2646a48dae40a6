/*
 * Links a clinic id and a patient id with a barcode under its own Id.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

public class Clinic_PatientDataModel {
    public int Id;

    public int ClinicId;

    public int PatientId;

    public String Barcode;
}

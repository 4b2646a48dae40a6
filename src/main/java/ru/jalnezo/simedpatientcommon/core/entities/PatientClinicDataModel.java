/*
 * Links a patient to a clinic by clinic id and barcode, with an internet-reception flag; toString
 * prints all three.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

public class PatientClinicDataModel {

    public  int ClinicId;

    public String Barcode;

    public boolean IsInetReception;

    @Override
    public String toString() {
        return "PatientClinicDataModel{" +
                "ClinicId-" + ClinicId +
                ", Barcode-" + Barcode +
                ", IsInetReception-" + IsInetReception +
                "}";
    }

}

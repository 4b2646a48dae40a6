/*
 * Mutable record of one action for a clinic patient: type, object, source, date, GUID, pushed flag
 * and data.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

public class ActionEntity {
    public int id;

    public int clinicPatientId;

    public int actionType;

    public String objectID;

    public String sourceType;

    public String date;

    public String guid;

    public Boolean pushed;

    public String data;
}

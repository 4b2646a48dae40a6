/*
 * One service line: type id, service id, code, name, number, fractional count and nullable cost.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models;

public class ServiceContextRow {
    public int medicalCardServTypeId;
    public int servId;
    public String servCode;
    public String servName;
    public int number;
    public double count;
    public Double cost;
}

/*
 * Mutable holder of one patient action, with its type kept as a raw int code.
 */
package ru.jalnezo.simedpatientcommon.core.actions.models;

public class PatientAction {

    public int ActionType;
    public int SimpleActionType;
    public String Date;
    public String Data;
    public ActionSourceData ActionSourceData;
    public String ActionGUID;

    /**
     * Codes absent from PatientActionType, such as 3, give null rather than unknown.
     */
    public PatientActionType getActionType() {
        return PatientActionType.valueOf(this.ActionType);
    }
}

/*
 * Splits a user's reception records into three lists: approved, waiting and history.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models;

import java.util.List;

public class UserRecords {
    public List<ReceptionRecord> approved;
    public List<ReceptionRecord> waiting;
    public List<ReceptionRecord> history;
}

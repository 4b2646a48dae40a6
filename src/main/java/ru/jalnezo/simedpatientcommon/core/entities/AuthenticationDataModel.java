/*
 * Holds one authentication attempt of a patient at a clinic, with its phone, action GUID, outcome
 * flags and message. Rows come from DBHelper: the static readers load every stored row and can
 * keep only those for one patient and clinic. Equality and hashing use only the identifying
 * fields, so two records of the same attempt match whatever their outcome.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.jalnezo.simedpatientcommon.core.database.DBHelper;

public class AuthenticationDataModel {

    public int id;

    public int patientId;

    public boolean isFinished;

    public boolean isSuccess;

    public String datetime;

    public String source;

    public String phone;

    public String actionGUID;

    public int clinicId;

    public String message;

    /**
     * Sets only the identifying fields; id, datetime, source, the outcome flags and message keep
     * their defaults (0, null or false).
     */
    public AuthenticationDataModel(int clinicId, int patientId, String phone, String actionGUID) {
        this.clinicId = clinicId;
        this.patientId = patientId;
        this.phone = phone;
        this.actionGUID = actionGUID;
    }

    public AuthenticationDataModel() {
    }

    public static List<AuthenticationDataModel> GetAllFromDB(Context context) {
        return new DBHelper(context).ReadAllAuthenticationData();
    }

    /**
     * Loads the whole table and filters in memory. A row is kept only when both clinicId and
     * patientId match: asking for patient 5 at clinic 2 drops a row for patient 5 at clinic 3.
     * Returns an empty list when nothing matches.
     */
    public static List<AuthenticationDataModel> GetAllFromDBAt(Context context, int patientID, int clinicId) {
        List<AuthenticationDataModel> list = GetAllFromDB(context);
        List<AuthenticationDataModel> filteredList = new ArrayList<>();
        for (AuthenticationDataModel dataModel : list) {
            if (dataModel.clinicId != clinicId || dataModel.patientId != patientID) continue;
            filteredList.add(dataModel);
        }
        return filteredList;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        AuthenticationDataModel that = (AuthenticationDataModel) object;
        // id, datetime, isFinished, isSuccess and message are left out, so a stored row and a
        // newly built request with the same patient, clinic, phone, GUID and source compare equal.
        return patientId == that.patientId && clinicId == that.clinicId && Objects.equals(phone, that.phone) && Objects.equals(actionGUID, that.actionGUID) && Objects.equals(source, that.source);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal objects always get equal
        // hashes.
        return Objects.hash(phone, actionGUID, source, patientId, clinicId);
    }

    @Override
    public String toString() {
        return "AuthenticationDataModel{" +
                "id=" + id +
                ", datetime-" + datetime +
                ", clinicId-" + clinicId +
                ", patientId-" + patientId +
                ", source-" + source +
                ", phone-" + phone +
                ", isFinished-" + isFinished +
                ", isSuccess-" + isSuccess +
                ", actionGUID-" + actionGUID +
                ", message-" + message +
                "}";
    }
}

/*
 * Describes one reception record with patient, clinic, branch, doctor, date, time, duration and
 * rating. A logo bitmap is held privately and reached only through getImage and setImage.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

import android.graphics.Bitmap;

public class ReceptionDataModel {
    public int id;
    public int patient_id;
    public int clinic_id;
    public int branch_id;
    public String clinic_name;
    public String doctor;
    public String date;
    public String time;
    public String comment;
    public int duration;
    public String worker;
    public float evaluation;
    public int originalId;
    public int is_sent;


    private Bitmap _logo;
    public Bitmap getImage() {
        return _logo;
    }

    public void setImage(Bitmap logo) {
        this._logo = logo;
    }
}

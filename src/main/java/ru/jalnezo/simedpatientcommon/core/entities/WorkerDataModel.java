/*
 * Holds a clinic worker's profile and turns its fields into display values: a full name, a doctor
 * list string and a photo bitmap. The photo is a Base64 string from which anything before a comma
 * is dropped. The three logo methods share one decoding path and differ in where the string comes
 * from and in what they return when there is no photo. equals compares the organisation, worker
 * id, names, photo, description, specialization and qualification, but not id or doctors.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Objects;

import ru.jalnezo.simedpatientcommon.R;

public class WorkerDataModel {
    public int id;
    public int medorgId;
    public int workerId;
    public String surname;
    public String name;
    public String patronimic;
    public String photo;
    public List<DoctorModel> doctors;
    public List<Integer> branchIDs;
    public String description;
    public String services;
    public String specialization;
    public String qualification;
    public String workWith;
    public boolean recordPrepaidOnly;
    public boolean workWithAdult;
    public boolean workWithPediatrician;
    public String workWithPediatricianFrom;
    public String workWithPediatricianTo;

    private String freeDay; // День, когда все свободны
    public boolean freeDayChecked = false;


    /**
     * A null surname appears as the text "null" through String.valueOf, while a null name or
     * patronymic is skipped along with its space.
     */
    public String GetFIO()
    {
        String FIO;
        FIO = String.valueOf(this.surname);
        FIO = FIO + (this.name == null ? "" : (" " + this.name));
        FIO = FIO + (this.patronimic == null ? "" : (" " + this.patronimic));
        return FIO;
    }

    /**
     * Each doctor adds " name;", so doctors named A and B give " A; B;"; a null or empty list
     * gives "".
     */
    public String GetDoctors()
    {
        if (doctors == null)
            return "";

        String str = "";
        for(DoctorModel dm : doctors)
        {
            str += " " + dm.name + ";";
        }
        return str;
    }

    /**
     * Decodes the same way as GetLogo, except that with no photo it returns null instead of the
     * default profile image; a photo that fails to decode still gives the default image.
     */
    public Bitmap GetLogoNotDefault(Context context, boolean FullSize)
    {
        if(this.photo != null && !this.photo.isEmpty())
        {
            String imgStr = this.photo;
            if (imgStr.contains(","))
                imgStr = this.photo.split(",")[1];

            Bitmap img = null;

            try
            {
                byte[] imgBytes = Base64.decode(imgStr, Base64.DEFAULT);
                System.gc();

                BitmapFactory.Options opt =new BitmapFactory.Options();
                if(FullSize)
                    opt.inSampleSize = 1;
                else
                    opt.inSampleSize = 4;

                img = BitmapFactory.decodeStream(new ByteArrayInputStream(imgBytes), null, opt);

            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                img = BitmapFactory.decodeResource(context.getResources(), R.drawable.profile);
            }
            return img;
        }
        else
        {
            return null;
        }
    }

    public Bitmap GetLogo(Context context, boolean FullSize)
    {
        if(this.photo != null && !this.photo.isEmpty())
        {
            // Only the piece after the first comma is decoded, so "header,payload" keeps
            // "payload"; with more commas, only the text up to the second comma is kept.
            String imgStr = this.photo;
            if (imgStr.contains(","))
                imgStr = this.photo.split(",")[1];

            Bitmap img = null;

            try
            {
                byte[] imgBytes = Base64.decode(imgStr, Base64.DEFAULT);
                System.gc();

                // An inSampleSize of 4 makes the decoder keep one pixel in four along each side,
                // so a 400x400 photo comes back as 100x100; 1 keeps full size.
                BitmapFactory.Options opt =new BitmapFactory.Options();
                if(FullSize)
                    opt.inSampleSize = 1;
                else
                    opt.inSampleSize = 4;

                img = BitmapFactory.decodeStream(new ByteArrayInputStream(imgBytes), null, opt);
            }
            catch(Exception ex)
            {
                // Invalid Base64 makes Base64.decode throw IllegalArgumentException, which ends up
                // here and yields the bundled profile image.
                Log.e("WorkerDataModel", "Не удалось отобразить лого врача");
                img = BitmapFactory.decodeResource(context.getResources(), R.drawable.profile);
            }
            return img;
        }
        else
        {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.profile);
        }
    }

    // декодирует фото, переданное параметром
    public static Bitmap GetLogo(Context context, boolean FullSize, String photo)
    {
        // This static form of GetLogo takes the string from the caller, so it needs no instance;
        // the empty, comma, sampling and fallback rules match the instance method.
        if(photo != null && !photo.isEmpty())
        {
            String imgStr = photo;
            if (imgStr.contains(","))
                imgStr = photo.split(",")[1];

            Bitmap img = null;

            try
            {
                byte[] imgBytes = Base64.decode(imgStr, Base64.DEFAULT);
                System.gc();

                BitmapFactory.Options opt =new BitmapFactory.Options();
                if(FullSize)
                    opt.inSampleSize = 1;
                else
                    opt.inSampleSize = 4;

                img = BitmapFactory.decodeStream(new ByteArrayInputStream(imgBytes), null, opt);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                img = BitmapFactory.decodeResource(context.getResources(), R.drawable.profile);
            }
            return img;
        }
        else
        {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.profile);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WorkerDataModel that = (WorkerDataModel) o;
        return medorgId == that.medorgId && workerId == that.workerId && Objects.equals(surname, that.surname) && Objects.equals(name, that.name) && Objects.equals(patronimic, that.patronimic) && Objects.equals(photo, that.photo) && Objects.equals(description, that.description) && Objects.equals(specialization, that.specialization) && Objects.equals(qualification, that.qualification);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, medorgId, workerId, surname, name, patronimic, photo, doctors, description, specialization, qualification);
    }

    @Override
    public String toString() {
        return "WorkerDataModel{" +
                "id=" + id +
                ", medorgId=" + medorgId +
                ", workerId=" + workerId +
                ", surname='" + surname + '\'' +
                ", name='" + name + '\'' +
                ", patronimic='" + patronimic + '\'' +
                ", doctors=" + getStringDoctor(doctors) + '\'' +
                ", branchIDs=" + branchIDs +
                '}';
    }

    /**
     * Entries are joined without separators, so doctors with ids 1 and 2 named A and B give "[1 A2
     * B]"; a null list gives "[]".
     */
    public String getStringDoctor(List<DoctorModel> list)
    {
        String doctorStr = "[";
        if (list != null)
        {
            for(DoctorModel md : list)
            {
                doctorStr += md.id + " " + md.name;
            }
        }
        doctorStr += "]";
        return doctorStr;
    }

    // внутренний класс
    public class WorkerListModel
    {
        /**
         * Being a non-static inner class, WorkerListModel can be instantiated only through an
         * enclosing WorkerDataModel.
         */
        public List<WorkerDataModel> workers;
    }

    /**
     * freeDay is reached only through this getter and setFreeDay, unlike freeDayChecked, which is
     * public and starts as false.
     */
    public String getFreeDay() {
        return freeDay;
    }

    public void setFreeDay(String freeDay) {
        this.freeDay = freeDay;
    }
}

/*
 * Holds a patient's profile, with name parts, birthdate, gender, role and clinic list, and derives
 * display and age values from those fields. The birthdate is kept as a string. getBirthdate parses
 * it as yyyy-MM-dd or dd.MM.yyyy and falls back to the current date, and getAge and
 * getBirthdateString build on that result, while birthdateText does its own reformatting. equals
 * treats birthdates that share their first nine characters as matching.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class UserDataModel {
    public int PatientId;
    public String Phone;
    public String Name;
    public String Surname;
    public String Patronymic;
    public String Birthdate;
    public String Gender;
    private boolean IsPhoneConfirmed;
    public boolean IsAuthorized;
    private boolean IsLastSelected; // признак последнего выбранного кабинета
    public Integer Role;
    public List<Clinic_PatientDataModel> Clinics;
    public String MainPatientCode;

    /**
     * This is the only constructor that creates an empty Clinics list and sets IsAuthorized to
     * false; the other two leave Clinics null.
     */
    public UserDataModel(int patientId, String phone, String name, String surname, String patronymic, String birthdate, String gender, boolean isPhoneConfirmed, boolean isLastSelected, Integer role) {
        this.PatientId = patientId;
        this.Phone = phone;
        this.Name = name;
        this.Surname = surname;
        this.Patronymic = patronymic;
        this.Birthdate = birthdate;
        this.Gender = gender;
        this.IsPhoneConfirmed = isPhoneConfirmed;
        this.Clinics = new ArrayList<>();
        this.IsLastSelected = isLastSelected;
        this.Role = role;
        this.IsAuthorized = false;
    }

    public UserDataModel() {
    }

    public UserDataModel(String name, String surname) {
        this.Name = name;
        this.Surname = surname;
    }

    @Override
    public UserDataModel clone()
    {
        // The clone gets a new empty Clinics list from the constructor and no MainPatientCode;
        // IsAuthorized is copied afterwards because the constructor resets it.
        UserDataModel clone = new UserDataModel(this.PatientId, this.Phone, this.Name, this.Surname,
                this.Patronymic, this.Birthdate, this.Gender, this.IsPhoneConfirmed, this.IsLastSelected, this.Role);
        clone.IsAuthorized = this.IsAuthorized;
        return clone;
    }

    /**
     * Turns a yyyy-MM-dd birthdate into dd.MM.yyyy, so "1990-05-17" gives "17.05.1990"; a string
     * that does not parse is returned unchanged.
     */
    public String birthdateText()
    {
        String birth = this.Birthdate;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try
        {
            Date date = sdf.parse(birth);
            sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
            return sdf.format(date);
        }
        catch (ParseException e)
        {
            return this.Birthdate;
        }
    }

    public Date getBirthdate() {
        SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat format2 = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
        try {
            return format1.parse(this.Birthdate);
        } catch (ParseException e) {
            try {
                return format2.parse(this.Birthdate);
            } catch (ParseException e2) {
                // Both formats failed, so the current moment is used; getAge then returns 0 and
                // getBirthdateString returns today's date.
                return new Date();
            }
        }
    }

    /**
     * Works field by field through Date's day, month and year getters: born 17.05.1990 and checked
     * on 10.03.2024 gives year 34 and month -2, so the birthday has not come yet and 33 is
     * returned.
     */
    public int getAge() {
        Date date1 = getBirthdate();
        Date date2 = new Date();
        int days = date2.getDate() - date1.getDate();
        int month = date2.getMonth() - date1.getMonth();
        int year = date2.getYear() - date1.getYear();
        // A birth year equal to or later than the current year yields 0, which also covers the
        // fallback to today's date.
        if (year <= 0) {
            return 0;
        }
        if (month > 0 || (month == 0 && days >= 0)) {
            return year;
        } else {
            return year - 1;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserDataModel that = (UserDataModel) o;
        // Gender and PatientId are not compared. For the birthdate, each side is tested both whole
        // and cut to nine characters, so "1990-05-17" matches "1990-05-17T00:00:00".
        return Objects.equals(Name, that.Name) && Objects.equals(Surname, that.Surname) && Objects.equals(Patronymic, that.Patronymic) && Objects.equals(IsAuthorized, that.IsAuthorized) && Objects.equals(Role, that.Role) && (Birthdate.equals(that.Birthdate) || birthdatePrefix(Birthdate).equals(that.Birthdate) || Birthdate.equals(birthdatePrefix(that.Birthdate)) || birthdatePrefix(Birthdate).equals(birthdatePrefix(that.Birthdate)));
    }

    /** The first 9 characters of a birthdate, or all of a shorter one. */
    private static String birthdatePrefix(String birthdate) {
        return birthdate.substring(0, Math.min(9, birthdate.length()));
    }

    @Override
    public int hashCode() {
        return Objects.hash(Name, Surname, Patronymic, Birthdate, Gender);
    }

    @Override
    public String toString() {
        return Surname + " " + Name + " " + Patronymic;
    }

    public String FIO() {return Surname + " " + Name + " " + Patronymic;}

    /**
     * Gender must be non-empty. A first letter of Cyrillic "м" or Latin "m" ("M" is what the new
     * profile form stores) in either case gives "муж", and anything else gives "жен".
     */
    public String getSexString()
    {
        char first = Character.toLowerCase(this.Gender.charAt(0));
        if (first == 'м' || first == 'm')
            return "муж";
        else
            return "жен";
    }

    /**
     * Normalises either accepted input format to yyyy-MM-dd, so "17.05.1990" becomes "1990-05-17".
     */
    public String getBirthdateString()
    {
        Date date = getBirthdate();
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    public boolean isLastSelected() {
        return IsLastSelected;
    }

    public boolean isPhoneConfirmed() {
        return IsPhoneConfirmed;
    }

    /**
     * Stores the given list itself, so later changes to that list show through this object.
     */
    public void setClinics(List<Clinic_PatientDataModel> clinics)
    {
        Clinics = clinics;
    }

    public void setPhoneConfirmed(boolean phoneConfirmed) {
        IsPhoneConfirmed = phoneConfirmed;
    }
}

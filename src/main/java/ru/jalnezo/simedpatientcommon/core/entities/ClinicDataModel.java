/*
 * Holds a clinic with its online-booking flag, its branches, and its logo and card, each kept both
 * as text and as a decoded bitmap. Only the id, name, description and the logo and card strings
 * travel through a Parcel; bitmaps, flags and branches are lost there. isEquals compares the
 * clinic with another copy first field by field and then branch by branch through
 * BranchDataModel.IsEquals.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ClinicDataModel implements Parcelable {
    public int ClinicId;

    public String LogoString;

    public String ClinicDescription;

    public String Name;

    public boolean IsAvailableInetReception;

    public boolean IsAuthorized;

    public Bitmap Logo;

    public String CardSring;

    public Bitmap Card;

    /**
     * Starts false; nothing in this class changes it.
     */
    public boolean CardIsLoaded = false;

    /**
     * May be null. isEquals replaces a null list with an empty one, and getLocalBranchAt returns
     * null for it.
     */
    public List<BranchDataModel> Branches;

    public ClinicDataModel() {

    }

    /**
     * Reads the five parcelled fields in writeToParcel's order; all other fields keep their
     * defaults.
     */
    public ClinicDataModel(Parcel in) {
        ClinicId = in.readInt();
        Name = in.readString();
        ClinicDescription = in.readString();
        LogoString = in.readString();
        CardSring = in.readString();
    }

    public static final Creator<ClinicDataModel> CREATOR = new Creator<ClinicDataModel>() {
        @Override
        public ClinicDataModel createFromParcel(Parcel in) {
            return new ClinicDataModel(in);
        }

        @Override
        public ClinicDataModel[] newArray(int size) {
            return new ClinicDataModel[size];
        }
    };

    public void setClinicId(int clinicId) {
        ClinicId = clinicId;
    }

    public int getClinicId() {
        return ClinicId;
    }

    public String getLogoString() {
        return LogoString;
    }

    public String getClinicDescription() {
        return ClinicDescription;
    }

    public void setClinicDescription(String clinicDescription) {
        ClinicDescription = clinicDescription;
    }

    /**
     * Maps an integer flag where only 1 means true; 0, 2 or -1 all give false.
     */
    public void setAvailableInetReception(int availableInetReception) {
        if (availableInetReception == 1)
            IsAvailableInetReception = true;
        else
            IsAvailableInetReception = false;
    }

    public void setAvailableInetReception(boolean availableInetReception) {
        IsAvailableInetReception = availableInetReception;
    }

    public boolean isAvailableInetReception() {
        return IsAvailableInetReception;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getName() {
        return Name;
    }

    public Bitmap getLogo() {
        return Logo;
    }

    public void setLogo(Bitmap logo) {
        Logo = logo;
    }

    /**
     * Two clinics are equal when id, name, online-booking flag, description and branches match.
     * Logo, card, IsAuthorized and the raw logo and card strings are not compared.
     */
    public boolean isEquals(ClinicDataModel clinic) {
        if (clinic.getClinicId() != this.getClinicId()) return false;
        if (!clinic.Name.equals(this.Name)) return false;
        if (clinic.IsAvailableInetReception != this.IsAvailableInetReception) return false;
        if (!Objects.equals(clinic.ClinicDescription, this.ClinicDescription)) return false;

        // Side effect: a null Branches list on either object is replaced with an empty list before
        // the comparison.
        if (this.Branches == null) this.Branches = new ArrayList<>();
        if (clinic.Branches == null) clinic.Branches = new ArrayList<>();

        if (clinic.Branches.size() != this.Branches.size()) return false;

        // Counts local and remote pairs that share medorgId and branchId, and returns at once when
        // such a pair differs in content. With two branches on each side, if one local branch has
        // no remote counterpart the count is 1, not 2, and the result is false.
        int checkCount = 0;
        for (BranchDataModel branchLocal : this.Branches) {
            for (BranchDataModel branchRemote : clinic.Branches) {
                if (branchLocal.medorgId == branchRemote.medorgId && branchLocal.branchId == branchRemote.branchId) {
                    checkCount++;
                    if (!branchLocal.IsEquals(branchRemote))
                        return false;
                }
            }
        }
        if (checkCount != this.Branches.size()) return false;

        return true;
    }

    /**
     * Matches on branchId only and returns the first hit; medorgId is ignored. Returns null when
     * Branches is null or nothing matches.
     */
    public BranchDataModel getLocalBranchAt(int branchId) {
        if (Branches == null) return null;
        for (BranchDataModel branch : this.Branches) {
            if (branch.branchId == branchId)
                return branch;
        }

        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "ClinicDataModel{" +
                "ClinicId-" + ClinicId +
                ", Name-" + Name +
                ", IsAvailableInetReception-" + IsAvailableInetReception +
                ", Logo-" + Logo +
                ", ClinicDescription-" + ClinicDescription +
                ", IsAuthorized-" + IsAuthorized +
                ", LogoString-" + LogoString +
                ", CardSring-" + CardSring +
                ", Card-" + Card +
                ", CardIsLoaded-" + CardIsLoaded +
                ", Branches-" + Branches +
                "}";
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Keep this order in step with the Parcel constructor.
        parcel.writeInt(ClinicId);
        parcel.writeString(Name);
        parcel.writeString(ClinicDescription);
        parcel.writeString(LogoString);
        parcel.writeString(CardSring);
    }
}

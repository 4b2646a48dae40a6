/*
 * Describes one clinic branch with contact details, working period, coordinates and a decoded logo
 * bitmap, and moves it between Android components as a Parcelable. The Parcel constructor reads
 * fields in the exact order writeToParcel writes them. The logo bitmap is not parcelled and must
 * be rebuilt with SetLogo. IsEquals compares content and is used by ClinicDataModel.isEquals, and
 * getBranchForPoint finds the branch behind a map point by its exact coordinates.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import java.util.ArrayList;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.helpers.StringHelper;

public class BranchDataModel implements Parcelable {
    public int branchId;
    public int medorgId;
    public String name;
    public String town;
    public String address;
    public String phone;
    public String clinicName;
    public boolean isAuthorized;
    /**
     * Not written to the parcel, so it is null after unparcelling until SetLogo runs.
     */
    public Bitmap clinicLogo;
    public String  description;
    public String email;
    public String working_period;
    public double longitude;
    public double latitude;


    /**
     * Compares the ids, the text fields and the coordinates; clinicName, isAuthorized and
     * clinicLogo are not compared. Coordinates must match exactly, with no tolerance.
     */
    public boolean IsEquals(BranchDataModel other) {
        if (branchId != other.branchId) return false;
        if (medorgId != other.medorgId) return false;
        if (!StringHelper.Equals(name, other.name)) return false;
        if (!StringHelper.Equals(town, other.town)) return false;
        if (!StringHelper.Equals(address, other.address)) return false;
        if (!StringHelper.Equals(phone, other.phone)) return false;
        if (!StringHelper.Equals(description, other.description)) return false;
        if (!StringHelper.Equals(email, other.email)) return false;
        if (!StringHelper.Equals(working_period, other.working_period)) return false;
        return latitude == other.latitude && longitude == other.longitude;
    }

    /**
     * Reads in writeToParcel's order, so a new field must be added at the same position in both
     * methods. isAuthorized is read as an int because Parcel.writeByte writes an int-sized value.
     */
    public BranchDataModel(Parcel in) {
        branchId = in.readInt();
        medorgId = in.readInt();
        name = in.readString();
        town = in.readString();
        address = in.readString();
        phone = in.readString();
        clinicName = in.readString();
        isAuthorized = in.readInt() != 0;
        description= in.readString();
        email= in.readString();
        working_period= in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();

    }
    public BranchDataModel() {
    }

    /**
     * A blank string falls back to the bundled clinics drawable. Any other string is
     * Base64-decoded and turned into a bitmap; BitmapFactory returns null for bytes it cannot
     * decode.
     */
    public void SetLogo(Context context, String dataString) {
        if (StringHelper.IsNullOrWhiteSpace(dataString)) {
            Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.clinics);
            clinicLogo = icon;
            return;
        }
        byte[] decodedString;
        // Text containing a comma is treated as a data URI with a prefix such as
        // "data:image/png;base64,". Only the piece after the first comma is decoded.
        if (dataString.contains(",")) {
            String base64Image = dataString.split(",")[1];
            decodedString = Base64.decode(base64Image, Base64.DEFAULT);
        }
        else {
            decodedString = Base64.decode(dataString, Base64.DEFAULT);
        }

        clinicLogo = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

    }

    /**
     * Linear search by exact double equality, so the arguments must be the very values stored on a
     * branch, for example those a map marker was created from. The first match wins. When no
     * branch matches, it throws RuntimeException instead of returning null.
     */
    public static BranchDataModel getBranchForPoint(ArrayList<BranchDataModel> branches,
                                                    double  lat,
                                                    double lon) {

        for (BranchDataModel branch : branches
        ) {
            if (branch.latitude == lat && branch.longitude == lon) {
                return branch;
            }
        }
        throw new RuntimeException("BranchDataModel not found. latitude-" + lat + " longitude " + lon);
    }

    public static final Creator<BranchDataModel> CREATOR = new Creator<BranchDataModel>() {
        @Override
        public BranchDataModel createFromParcel(Parcel in) {
            return new BranchDataModel(in);
        }

        @Override
        public BranchDataModel[] newArray(int size) {
            return new BranchDataModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Leaves out latitude and longitude.
        return "BranchDataModel{" +
                "branchId=" + branchId +
                ", medorgId=" + medorgId +
                ", name=" + name +
                ", town=" + town +
                ", address=" + address +
                ", phone=" + phone +
                ", clinicName=" + clinicName +
                ", isAuthorized="+isAuthorized+
                ", clinicLogo="+clinicLogo+
                ", description="+description+
                ", email="+email+
                ", working_period="+working_period+
                "}";
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(branchId);
        parcel.writeInt(medorgId);
        parcel.writeString(name);
        parcel.writeString(town);
        parcel.writeString(address);
        parcel.writeString(phone);
        parcel.writeString(clinicName);
        // Written as 1 or 0 and read back by comparing against zero.
        parcel.writeByte((byte) (isAuthorized ? 1 : 0));
        parcel.writeString(description);
        parcel.writeString(email);
        parcel.writeString(working_period);
        parcel.writeDouble(latitude);
        parcel.writeDouble(longitude);
    }
}

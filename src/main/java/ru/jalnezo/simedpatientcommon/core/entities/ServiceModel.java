/*
 * Holds one medical service record as public fields and lets Android pass it between components as
 * a Parcelable. writeToParcel writes the thirteen fields in a fixed order. The Parcel constructor,
 * reached through CREATOR, reads them back in that same order, so the two must be edited together.
 * clone copies every field into a new instance, while equals and hashCode both use all thirteen
 * fields, so equal objects get equal hashes.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class ServiceModel implements Parcelable
{
    public int    id;
    public int    doct_id;         // ID врача
    public int    serv_grp_id;     // ID группы услуг
    public String name;           // Наименование услуги
    public String code;           // Код услуги
    public String description;    // Описание услуги
    public int    duration;       // продолжительность
    public String deadline;       // срок исполнения
    public double price;          // цена услуги
    public int    nds;            // ндс
    public int    serv_type_id;   // тип услуги
    public int    day_to_prepare; // дней до подготовки
    public String message_to_prepare; // подготовка к услуге (строка)


    public ServiceModel()
    {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a Parcel carries no field
     * names, so reordering one side, or adding a field to only one side, shifts every later value
     * into the wrong field.
     */
    protected ServiceModel(Parcel in)
    {
        id = in.readInt();
        doct_id = in.readInt();
        serv_grp_id = in.readInt();
        name = in.readString();
        code = in.readString();
        description = in.readString();
        duration = in.readInt();
        deadline = in.readString();
        price = in.readDouble();
        nds = in.readInt();
        serv_type_id = in.readInt();
        day_to_prepare = in.readInt();
        message_to_prepare = in.readString();
    }

    /**
     * Android uses this to rebuild instances from a Parcel, and it finds it only as a public
     * static field named CREATOR.
     */
    public static final Creator<ServiceModel> CREATOR = new Creator<ServiceModel>()
    {
        @Override
        public ServiceModel createFromParcel(Parcel in)
        {
            return new ServiceModel(in);
        }

        @Override
        public ServiceModel[] newArray(int size)
        {
            return new ServiceModel[size];
        }
    };

    /**
     * Zero tells the framework that the parcel carries no file descriptors.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(id);
        dest.writeInt(doct_id);
        dest.writeInt(serv_grp_id);
        dest.writeString(name);
        dest.writeString(code);
        dest.writeString(description);
        dest.writeInt(duration);
        dest.writeString(deadline);
        dest.writeDouble(price);
        dest.writeInt(nds);
        dest.writeInt(serv_type_id);
        dest.writeInt(day_to_prepare);
        dest.writeString(message_to_prepare);
    }

    /**
     * Builds a fresh object without calling Object.clone, so the class needs no Cloneable; strings
     * are shared by reference, which is harmless because String is immutable.
     */
    @Override
    public ServiceModel clone()
    {
        ServiceModel clone = new ServiceModel();

        clone.id = this.id;
        clone.doct_id = this.doct_id;
        clone.serv_grp_id = this.serv_grp_id;
        clone.name = this.name;
        clone.code = this.code;
        clone.description = this.description;
        clone.duration = this.duration;
        clone.deadline = this.deadline;
        clone.price = this.price;
        clone.nds = this.nds;
        clone.serv_type_id = this.serv_type_id;
        clone.day_to_prepare = this.day_to_prepare;
        clone.message_to_prepare = this.message_to_prepare;

        return clone;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServiceModel that = (ServiceModel) o;
        // Double.compare makes two NaN prices count as equal while 0.0 and -0.0 do not; strings go
        // through Objects.equals, so two null fields match each other.
        return id == that.id && doct_id == that.doct_id && serv_grp_id == that.serv_grp_id && duration == that.duration && Double.compare(that.price, price) == 0 && nds == that.nds && serv_type_id == that.serv_type_id && Objects.equals(name, that.name) && Objects.equals(code, that.code) && Objects.equals(description, that.description) && Objects.equals(deadline, that.deadline) && day_to_prepare == that.day_to_prepare && Objects.equals(message_to_prepare, that.message_to_prepare);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(id, doct_id, serv_grp_id, name, code, description, duration, deadline, price, nds, serv_type_id, day_to_prepare, message_to_prepare);
    }

    @Override
    public String toString()
    {
        // Prints the fields up to serv_type_id; day_to_prepare and message_to_prepare are left out
        // of the text.
        return "ServiceModel{" +
                "id=" + id +
                ", doct_id=" + doct_id +
                ", serv_grp_id=" + serv_grp_id +
                ", name='" + name + '\'' +
                ", code='" + code + '\'' +
                ", description='" + description + '\'' +
                ", duration=" + duration +
                ", deadline='" + deadline + '\'' +
                ", price=" + price +
                ", nds=" + nds +
                ", serv_type_id=" + serv_type_id +
                '}';
    }
}

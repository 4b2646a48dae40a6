/*
 * Holds a doctor with an id, a name, a flag for booking without a time slot, a service kind and a
 * list of services. It offers a deep clone and value equality.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DoctorModel {
    public int id;
    public String name;
    public boolean recordWithoutTime;
    public int serviceKind;
    public List<ServiceModel> service;

    public DoctorModel() {
        this.recordWithoutTime = false;
        this.serviceKind = 0;
    }

    public DoctorModel(int id, String name, boolean recordWithoutTime) {
        this.serviceKind = 0;
        this.id = id;
        this.name = name;
        this.recordWithoutTime = recordWithoutTime;
    }

    /**
     * Copies id, name and the flag through the constructor and clones each service into a new
     * list, so edits to the copy's list do not reach the original. A null list becomes an empty
     * one.
     */
    @Override
    public DoctorModel clone() {
        DoctorModel newObject = new DoctorModel(this.id, this.name, this.recordWithoutTime);
        newObject.service = new ArrayList<>();
        if (this.service != null)
            for (ServiceModel service : this.service) {
                newObject.service.add(service.clone());
            }
        return newObject;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        DoctorModel that = (DoctorModel) object;
        // Compares id, name and recordWithoutTime. hashCode uses only id and name, which still
        // gives equal objects equal hashes.
        return id == that.id && Objects.equals(name, that.name) && recordWithoutTime == that.recordWithoutTime;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }
}

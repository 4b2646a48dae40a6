/*
 * Branch data for the record flow, with value equality on id, name, address and phone; main and
 * town are ignored by both equals and hashCode, so two branches differing only there are equal and
 * hash alike.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection;

import java.util.Objects;

public class BranchReceptionRecordModel {
    public int id;
    public boolean main;
    public String name;
    public String address;
    public String town;
    public String phone;

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof BranchReceptionRecordModel) {
            var model = (BranchReceptionRecordModel)obj;
            return this.id == model.id && Objects.equals(this.name, model.name)
                    && Objects.equals(this.address, model.address)
                    && Objects.equals(this.phone, model.phone);
        }
        // For objects of another type this falls back to Object identity, which is false for any
        // distinct object.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, address, phone);
    }
}

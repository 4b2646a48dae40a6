/*
 * Holds a single medorgId value, which is zero until set.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

public class ClinicIdentifikator {

    public int medorgId;
    public ClinicIdentifikator(){

    }
}

/*
 * One entry of MedicalDataResponseData.items, with data, hash, names and guid as strings.
 */
package ru.jalnezo.simedpatientcommon.core.actions.models;

public class MedicalDataItem {
    public String data;

    public String hash;

    public String name;

    public String fileName;

    public String guid;
}

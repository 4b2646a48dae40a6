/*
 * Result holder with guid, error text, a nullable boxed success flag and MedicalDataItem list.
 */
package ru.jalnezo.simedpatientcommon.core.actions.models;

import java.util.List;

public class MedicalDataResponseData  {
    public String guid;

    public String error;

    public Boolean success;

    public List<MedicalDataItem> items;
}

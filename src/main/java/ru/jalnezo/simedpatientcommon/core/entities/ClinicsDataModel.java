/*
 * Wraps a list of clinics; the list is null until assigned.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

import java.util.List;

public class ClinicsDataModel {

    public List<ClinicDataModel> clinics;
}

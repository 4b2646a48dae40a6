/*
 * Data for one worker in the record flow: profile text, photo, prepaid-only flag, age groups
 * served with pediatric range strings, a free day, and a list of integer ids. The constructor
 * fills everything except freeDay.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection;

import java.util.ArrayList;
import java.util.Date;

public class WorkerReceptionRecordModel {
    public int id;
    public String name;
    public String photo;
    public String desc;
    public String specialization;
    public String qualification;
    public String services;
    public boolean onlyPrepaid;
    public String workWith;
    public boolean workWithAdult;
    public boolean workWithPediatrician;
    public String workWithPediatricianFrom;
    public String workWithPediatricianTo;
    /**
     * Not set by the constructor, so it stays null until a caller assigns it.
     */
    public Date freeDay;

    /**
     * Holds the very list passed to the constructor, so later changes to that list show here too.
     */
    public ArrayList<Integer> DOCT_IDs;

    /**
     * Assigns each argument to its field in order; a null docT_IDs leaves DOCT_IDs null.
     */
    public WorkerReceptionRecordModel(int id, String name, String photo, String desc,
                                      String specialization, String qualification, String services, boolean onlyPrepaid,
                                      String workWith, boolean workWithAdult,
                                      boolean workWithPediatrician, String workWithPediatricianFrom,
                                      String workWithPediatricianTo, ArrayList<Integer> docT_IDs) {
        this.id = id;
        this.name = name;
        this.photo = photo;
        this.desc = desc;
        this.specialization = specialization;
        this.qualification = qualification;
        this.services = services;
        this.onlyPrepaid = onlyPrepaid;
        this.workWith = workWith;
        this.workWithAdult = workWithAdult;
        this.workWithPediatrician = workWithPediatrician;
        this.workWithPediatricianFrom = workWithPediatricianFrom;
        this.workWithPediatricianTo = workWithPediatricianTo;
        DOCT_IDs = docT_IDs;
    }
}

/*
 * rating may be null, and ReceptionRecord.hasReview then reports no review.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models;

public class Review {
    public String date;
    public Integer rating;
    public String review;
}

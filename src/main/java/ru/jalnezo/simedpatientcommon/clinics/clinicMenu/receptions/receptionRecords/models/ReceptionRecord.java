/*
 * Mutable model of one reception record: clinic, branch, worker and doctor, schedule, conference
 * links, payment sums, services, review, order and medical data. Helper methods derive values from
 * these fields. getPartiallyPaid compares the paid amounts with sumDiscount. getDateString joins
 * the reformatted date with the time text. getPaymentState maps the stored int to a PaymentState.
 * isCancelled combines the state code with the cancellation flag. copy gives a new object whose
 * list and nested fields still point to the same objects as the source.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models;

import java.util.List;

import ru.jalnezo.simedpatientcommon.core.constants.PaymentState;
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity;
import ru.jalnezo.simedpatientcommon.utils.DateUtils;

public class ReceptionRecord {
    public int medorgId;
    public String medorgName;
    public int branchId;
    public String branchName;
    public String branchAddress;
    public int workerId;
    public String workerName;
    public int doctorId;
    public String doctorName;
    public int internetRecordType;
    public int internetRecordState;
    public String date;
    public String time;
    public String timeString;
    public Integer duration;
    public String conferenceUrl;
    public String conferenceUrlDirect;
    public String conferenceType;
    public boolean paymentStatus;
    public boolean remote;
    public String documentName;
    public Integer documentType;
    public Integer documentNumber;
    public Integer docId;
    public Double documentSum;
    public Double documentSumDiscount;
    public Double documentPaySum;
    public Boolean hazMedicalData;
    public Integer medicalDataCount;
    public String internetEntryGUID;
    public Integer recRecId;
    public Integer internetEntryId;
    public double sum;
    public double sumDiscount;
    public List<ServiceContextRow> services;
    public Review review;
    public Order order;
    /**
     * Defaults to 2 until set; getPaymentState turns this int into a PaymentState through
     * PaymentState.fromInt.
     */
    public int paymentState = 2;
    public boolean processOfCancellation;
    public List<ReceptionDocumentEntity> medicalData;
    public boolean isMedicalDataLoading;

    /**
     * Returns a paid amount only when it is below sumDiscount. documentPaySum is checked first,
     * then order.orderSum. For example, with sumDiscount 1200: documentPaySum 500 gives 500;
     * documentPaySum null and orderSum 300 gives 300; documentPaySum 1200 with order null gives 0.
     */
    public double getPartiallyPaid() {
        if(this.documentPaySum != null && this.documentPaySum < this.sumDiscount) {
            return this.documentPaySum;
        }
        // Reached when documentPaySum is null or not below sumDiscount; each null along order and
        // orderSum leads to 0.
        if(this.order != null && this.order.orderSum != null && this.order.orderSum < this.sumDiscount) {
            return this.order.orderSum;
        }
        return 0;
    }

    /**
     * The base text is whatever DateUtils.reformatDate makes of date. A time is appended after one
     * space, giving the reformatted date plus " 10:30" for timeString "10:30".
     */
    public String getDateString(){
        var result = DateUtils.Companion.reformatDate(date);
        // A null timeString or the literal "-" leaves the date alone with no trailing space.
        if(timeString != null && !timeString.equals("-"))
            result += " " + timeString;
        return result;
    }

    /**
     * A review object without a rating counts as no review.
     */
    public boolean hasReview(){
        return review != null && review.rating != null;
    }

    public PaymentState getPaymentState() {
        return PaymentState.Companion.fromInt(paymentState);
    }

    /**
     * Shallow copy: primitives and boxed values are copied over. services, review, order and
     * medicalData are shared references, so changing those lists or objects through the copy also
     * changes the source.
     */
    public ReceptionRecord copy() {
        var copy = new ReceptionRecord();
        copy.medorgId = this.medorgId;
        copy.medorgName = this.medorgName;
        copy.branchId = this.branchId;
        copy.branchName = this.branchName;
        copy.branchAddress = this.branchAddress;
        copy.workerId = this.workerId;
        copy.workerName = this.workerName;
        copy.doctorId = this.doctorId;
        copy.doctorName = this.doctorName;
        copy.internetRecordType = this.internetRecordType;
        copy.internetRecordState = this.internetRecordState;
        copy.date = this.date;
        copy.time = this.time;
        copy.timeString = this.timeString;
        copy.duration = this.duration;
        copy.conferenceUrl = this.conferenceUrl;
        copy.conferenceUrlDirect = this.conferenceUrlDirect;
        copy.conferenceType = this.conferenceType;
        copy.paymentStatus = this.paymentStatus;
        copy.remote = this.remote;
        copy.documentName = this.documentName;
        copy.documentType = this.documentType;
        copy.documentNumber = this.documentNumber;
        copy.docId = this.docId;
        copy.documentSum = this.documentSum;
        copy.documentSumDiscount = this.documentSumDiscount;
        copy.documentPaySum = this.documentPaySum;
        copy.hazMedicalData = this.hazMedicalData;
        copy.medicalDataCount = this.medicalDataCount;
        copy.internetEntryGUID = this.internetEntryGUID;
        copy.recRecId = this.recRecId;
        copy.internetEntryId = this.internetEntryId;
        copy.sum = this.sum;
        copy.sumDiscount = this.sumDiscount;
        copy.services = this.services;
        copy.review = this.review;
        copy.order = this.order;
        copy.paymentState = this.paymentState;
        copy.processOfCancellation = this.processOfCancellation;
        copy.medicalData = this.medicalData;
        copy.isMedicalDataLoading = this.isMedicalDataLoading;
        return copy;
    }

    /**
     * Lists every field except paymentState and isMedicalDataLoading; nested lists and objects
     * print through their own toString.
     */
    @Override
    public String toString() {
        return "ReceptionRecord{" +
                "medorgId=" + medorgId +
                ", medorgName='" + medorgName + '\'' +
                ", branchId=" + branchId +
                ", branchName='" + branchName + '\'' +
                ", branchAddress='" + branchAddress + '\'' +
                ", workerId=" + workerId +
                ", workerName='" + workerName + '\'' +
                ", doctorId=" + doctorId +
                ", doctorName='" + doctorName + '\'' +
                ", internetRecordType=" + internetRecordType +
                ", internetRecordState=" + internetRecordState +
                ", date='" + date + '\'' +
                ", time='" + time + '\'' +
                ", timeString='" + timeString + '\'' +
                ", duration=" + duration +
                ", conferenceUrl='" + conferenceUrl + '\'' +
                ", conferenceUrlDirect='" + conferenceUrlDirect + '\'' +
                ", conferenceType='" + conferenceType + '\'' +
                ", paymentStatus=" + paymentStatus +
                ", remote=" + remote +
                ", documentName='" + documentName + '\'' +
                ", documentType=" + documentType +
                ", documentNumber=" + documentNumber +
                ", docId=" + docId +
                ", documentSum=" + documentSum +
                ", documentSumDiscount=" + documentSumDiscount +
                ", documentPaySum=" + documentPaySum +
                ", hazMedicalData=" + hazMedicalData +
                ", medicalDataCount=" + medicalDataCount +
                ", internetEntryGUID='" + internetEntryGUID + '\'' +
                ", recRecId=" + recRecId +
                ", internetEntryId=" + internetEntryId +
                ", sum=" + sum +
                ", sumDiscount=" + sumDiscount +
                ", services=" + services +
                ", review=" + review +
                ", order=" + order +
                ", processOfCancellation=" + processOfCancellation +
                ", medicalData=" + medicalData +
                '}';
    }

    /**
     * internetRecordState 0 or 1 counts as not cancelled unless processOfCancellation is set; any
     * value above 1 counts as cancelled.
     */
    public boolean isCancelled() {
        return this.internetRecordState > 1 || this.processOfCancellation;
    }
}

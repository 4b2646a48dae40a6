/*
 * Holds one order's numbers, payment link and status, date, total and service rows; orderSum feeds
 * ReceptionRecord.getPartiallyPaid.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models;

import java.util.List;

public class Order {
    public String orderNumber;
    public String orderSberNumber;
    public String paymentUrl;
    public Boolean paymentStatus;
    public String orderDate;
    public Double orderSum;
    public List<ServiceContextRow> services;
}

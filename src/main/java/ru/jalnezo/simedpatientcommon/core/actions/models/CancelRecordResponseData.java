/*
 * Mutable result holder: a guid, an error text and a success flag.
 */
package ru.jalnezo.simedpatientcommon.core.actions.models;

public class CancelRecordResponseData {
    public String guid;

    public String error;

    public boolean success;
}
